/*
 * Holds a single File as the value of a ValueResource.
 */
package app.file;

import java.io.File;

import app.resource.base.ValueResource;

public final class FileResource extends ValueResource<File> {
    public FileResource(File file) {
        super(file);
    }
}
