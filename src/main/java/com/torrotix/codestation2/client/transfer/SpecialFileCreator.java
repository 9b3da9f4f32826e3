/*
 * Recreates directories and symbolic links listed by a FileMetadataReader beneath a base
 * directory. The constructors reject null collaborators other than the filter, and build a
 * DirectoryFileFilter rooted at base that is extended with the include and exclude patterns of an
 * optional ArtifactFilterSpecifier. createFiles advances the reader with moveNext until it reports
 * no more entries and dispatches on each entry's type. Accepted directories and links are added to
 * the caller's list; entries of other types are ignored. Symlinks are made only when the Unix
 * helper reports a Unix platform.
 */
package com.torrotix.codestation2.client.transfer;

import com.torrotix.codestation2.client.filemetadata.FileMetadataReader;
import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.codestation2.common.ArtifactFilterSpecifier;
import com.torrotix.commons.fileutils.DirectoryFileFilter;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.unix.Unix;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

class SpecialFileCreator {
    private final Unix unix;
    private final Logger log;
    private final File base;
    private final FileMetadataReader reader;
    private final DirectoryFileFilter fileFilter;

    SpecialFileCreator(Logger log,
                       File base,
                       FileMetadataReader reader,
                       ArtifactFilterSpecifier filter) {
        // Uses a default Unix helper; the other constructor lets the platform check and link call
        // be supplied.
        this(new Unix(), log, base, reader, filter);
    }

    SpecialFileCreator(Unix unix,
                       Logger log,
                       File base,
                       FileMetadataReader reader,
                       ArtifactFilterSpecifier filter) {
        if (unix == null) {
            throw new NullPointerException("unix");
        }
        if (log == null) {
            throw new NullPointerException("log");
        }
        if (base == null) {
            throw new NullPointerException("base");
        }
        if (reader == null) {
            throw new NullPointerException("reader");
        }

        this.unix = unix;
        this.log = log;
        this.base = base;
        this.reader = reader;
        // The filter is rooted at base because every path it is asked about comes from translating
        // an entry onto base.
        this.fileFilter = DirectoryFileFilter.getFilter(base);

        // With no specifier, only the filter's own rules apply.
        if (filter != null) {
            fileFilter.addIncludes(filter.getIncludes());
            fileFilter.addExcludes(filter.getExcludes());
        }
    }

    void createFiles(List<File> createdFiles,
                     boolean createDirectories,
                     boolean createSymlinks) throws IOException, InterruptedException, ExecutionException {
        // Each entry is read with current after moveNext returns true.
        while (reader.moveNext()) {
            TypedFile file = reader.current();
            switch (file.type()) {
                case DIRECTORY:
                    // When a flag is false, entries of that type are skipped without logging.
                    if (createDirectories) {
                        createDirectory(file, createdFiles);
                    }
                    break;
                case SYMLINK:
                    if (createSymlinks) {
                        createSymlink(file, createdFiles);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void createDirectory(TypedFile file,
                                 List<File> createdFiles) throws IOException {
        // Maps the entry's recorded path onto base.
        File directory = file.translate(base);

        if (fileFilter.accept(directory)) {
            log.debug("Creating directory at " + directory.getAbsolutePath());
            // The directory may already exist, e.g. created earlier as a parent of a file
            if(!directory.mkdirs() && !directory.isDirectory()) {
                throw new IOException("Unable to create directory " + directory);
            }
            // The directory is added even when it already existed, so the list can include
            // directories this run did not create.
            createdFiles.add(directory);
        }
        else {
            log.debug("Directory " + directory + " filtered out");
        }
    }

    private void createSymlink(TypedFile file,
                               List<File> createdFiles) throws IOException {
        // On a non-Unix platform symlink entries are skipped without any log message.
        if (unix.isUnix()) {
            File symlink = file.translate(base);

            if (fileFilter.accept(symlink)) {
                log.debug("Creating symlink to " + file.linkPath() + " at "
                        + symlink.getAbsolutePath());

                // Whatever already occupies the link path is deleted first, so a repeated run
                // replaces an old link instead of colliding with it.
                FileUtils.deleteFileSafely(symlink);

                // The parent may be missing when its own directory entry was filtered out or not
                // yet read; the mkdirs result is ignored.
                symlink.getParentFile().mkdirs();

                // The link target is the path recorded in the metadata and is not translated onto
                // base, so relative targets stay relative.
                unix.ln(Unix.LinkType.SYMBOLIC, file.linkPath(),
                        symlink.getAbsolutePath());
                createdFiles.add(symlink);
            }
            else {
                log.debug("Symlink " + symlink + " filtered out");
            }
        }
    }
}
