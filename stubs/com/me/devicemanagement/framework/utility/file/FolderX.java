// Stand-in for the maker's utility library: folder helper.
package com.me.devicemanagement.framework.utility.file;

import java.io.File;

/**
 * A folder path. cd and file only build paths; they create nothing.
 */
public class FolderX extends File {
    public FolderX(String path) {
        super(path);
    }

    public FolderX(File parent, String child) {
        super(parent, child);
    }

    /**
     * The folder named by the system property server.home, or the working folder when it is unset.
     */
    public static FolderX SERVER_HOME() {
        return new FolderX(System.getProperty("server.home", System.getProperty("user.dir")));
    }

    public FolderX cd(String child) {
        return new FolderX(this, child);
    }

    public FileX file(String name) {
        return new FileX(this, name);
    }
}
