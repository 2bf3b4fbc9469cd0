/*
 * Turns an object into a FileResource by casting it to File; handles returns true for every File,
 * and its cast throws ClassCastException on any other type.
 */
package app.file;

import java.io.File;

import app.load.DataDecoder;
import app.load.DecodeOptions;

import app.resource.Resource;

public final class FileLoaderFactory implements DataDecoder {
    @Override
    public final Resource buildData(Object obj, int i, int j, DecodeOptions options) {
        File file = (File) obj;
        return new FileResource(file);
    }

    @Override
    public final boolean handles(Object obj, DecodeOptions options) {
        File file = (File) obj;
        return true;
    }
}
