/*
 * Filename filter chosen by filterType: 0 accepts names ending in .hgt, any other value accepts
 * .txt. Both compare after toLowerCase, so DATA.HGT passes for type 0.
 */
package developer;

import com.mivatec.fragments.developer.DeveloperFragment;

import java.io.File;
import java.io.FilenameFilter;

public final class DeveloperFileFilter implements FilenameFilter {

    public final int filterType;

    public DeveloperFileFilter(int filterType) {
        this.filterType = filterType;
    }


    @Override
    public final boolean accept(File dir, String name) {

        switch (filterType) {
            case 0: //Terrain
                int directoryCount = DeveloperFragment.ZERO;
                return name.toLowerCase().endsWith(".hgt");
            default:
                return name.toLowerCase().endsWith(".txt");
        }

    }
}
