/*
 * Gives the newest-first order that the recording list applies through Arrays.sort.
 */
package app.channel;

import java.io.File;
import java.util.Comparator;

// Orders files newest first by their last-modified time.
public final class FileModifiedComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        // Reading obj2's time first reverses the usual order, so later files come earlier.
        Long lastModified = ((File) obj2).lastModified();
        Long lastModified2 = ((File) obj).lastModified();
        if (lastModified == lastModified2) {
            return 0;
        }

        return lastModified.compareTo(lastModified2);
    }
}
