/*
 * Scans a file or directory tree, then copies, moves or deletes it, posting throttled progress
 * events and rolling back a canceled copy. A caller obtains an operation from a factory and calls
 * calculate, which builds the FileNode tree and counts entries and bytes. execute then walks that
 * tree to copy, to delete, or to do both, depending on the mode. The nodes update the outer
 * object's counters directly, so all progress figures live in one place. cancel may run on another
 * thread: it raises a shared flag that nodes check before each step, and it moves the state so
 * execute knows whether to revert.
 */
package com.obnomex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import com.obnomex.events.Events;

final public class FileOperation {

    /**
     * The target is null in delete mode.
     */
    protected File source;
    protected File target;
    // 1 = scan only, 2 = copy, 3 = move, 4 = delete
    protected int mMode;
    protected FileNode root;
    /**
     * These counters are shared by every node. The done counts and processedSize are reset at the
     * start of each phase and by cancel.
     */
    protected int totalFiles = 0;
    protected int totalDirs = 0;
    protected int doneFiles = 0;
    protected int doneDirs = 0;
    /**
     * This holds file bytes only; directories add 4096 each through getTotalSize.
     */
    protected long totalSize = 0;
    protected long processedSize = 0;
    protected State state;
    /**
     * The flag is atomic so that a cancel from another thread is seen by the worker's checks.
     */
    protected AtomicBoolean canceled = new AtomicBoolean(false);
    protected boolean cancelable = false;
    long lastUpdate = 0;
    State lastState = null;

    protected FileOperation(File source, File target, int mode) {

        this.source = source;
        this.target = target;
        this.mMode = mode;
    }

    /**
     * Returns null when the source is missing.
     */
    public static FileOperation createDelete(File source) {

        if (!source.exists()) {

            return null;
        }
        return new FileOperation(source, null, 4);
    }

    public static FileOperation createMove(File source, File target) {

        if (!source.exists())
            return null;

        return new FileOperation(source, target, 3);
    }


    /**
     * Represents one scanned entry, mapping a source path to the same name under the parent's
     * target.
     */
    final private class FileNode {

        final File source;
        final File target;
        final FileNode parent;
        FileNode[] children;
        final boolean directory;
        final long size;
        /**
         * Set when copy created or opened this node's target. revert deletes only targets marked
         * here that still exist.
         */
        boolean exists;

        /**
         * Builds the whole subtree eagerly, so when calculate returns every total is final. A
         * directory is counted after its children.
         */
        protected FileNode(FileNode parent, File source, File target) throws IOException {

            checkCanceled();

            this.parent = parent;
            this.source = source;
            this.target = target;


            if (directory = source.isDirectory()) {
                // is dir
                final File[] list = (mMode == 3 || mMode == 4) && isSymlink(source) ? new File[0] : source.listFiles();
                children = new FileNode[list.length];
                for (int pos = 0; pos < list.length; ++pos) {
                    File src = list[pos];
                    if (src.isDirectory()) {
                        File dest = new File(target, src.getName());
                        children[pos] = new FileNode(this, src, dest);
                    } else {
                        File dest = new File(target, src.getName());
                        children[pos] = new FileNode(this, src, dest);
                    }
                }
                // This placeholder size matches the 4096 that getTotalSize adds per directory.
                size = 4096;

                totalDirs++;
                notifyProgress(totalFiles + totalDirs, 0, getTotalSize(), 0);
            } else {
                size = source.length();

                totalSize += size;
                totalFiles++;
            }
        }

        /**
         * Target directories are created before recursing so that children have a parent to write
         * into; an existing directory is reused. A file failure is swallowed until the streams are
         * closed, then rethrown as one IOException that aborts the whole walk.
         */
        public final void copy() throws IOException {

            final File sfile = source;
            final File dst = target;
            checkCanceled();

            if (directory) {

                if (!dst.exists()) {
                    exists = dst.mkdir();
                } else {
                    exists = true;
                }

                if (!exists) {
                    throw new IOException("Unable to create: " + dst.getAbsolutePath());
                }

                for (int pos = 0; pos < children.length; ++pos) {

                    children[pos].copy();
                }

                doneDirs++;
                // send event
                notifyProgress(totalFiles + totalDirs, doneFiles + doneDirs, getTotalSize(), getProcessedSize());

            } else {

                boolean done = false;
                FileInputStream srcStream = null;
                FileOutputStream dstStream = null;

                try {

                    if (!dst.exists()) {

                        dst.createNewFile();
                    }

                    dstStream = new FileOutputStream(dst);

                    srcStream = new FileInputStream(sfile);

                    int buffSize = 0x10000;// 1024 * 64;
                    byte[] buffer = new byte[buffSize];

                    int i = srcStream.read(buffer);

                    while (i > 0) {

                        // try to fill the buffer completely
                        int fillPos = 0;
                        int leftToFill = buffSize;
                        // Each outer pass fills the whole buffer before writing. With reads of
                        // 1000 and then 64536 bytes, fillPos reaches 65536, the next read asks for
                        // 0 bytes and returns 0, and one 65536-byte write follows. At end of
                        // stream the read returns -1 and the partial block is written.
                        while (i > 0 && leftToFill > 0) {

                            fillPos += i;
                            leftToFill -= i;
                            i = srcStream.read(buffer, fillPos, leftToFill);
                        }
                        // write to dest
                        dstStream.write(buffer, 0, fillPos);
                        i = srcStream.read(buffer);
                    }
                    done = true;

                } catch (Throwable e) {

                    // ignore

                } finally {

                    try {
                        if (srcStream != null) {
                            srcStream.close();
                        }

                    } catch (Throwable r) {
                    }

                    try {
                        if (dstStream != null)
                            dstStream.flush();
                    } catch (Throwable r) {
                    }

                    try {
                        if (dstStream != null)
                            dstStream.close();
                    } catch (Throwable r) {
                    }
                }

                // An opened output stream marks the target as existing, so revert also removes a
                // partly written file.
                exists = dstStream != null;
                if (!done) throw new IOException("Unable to copy: " + sfile.getAbsolutePath() + " to " + dst.getAbsolutePath());

                processedSize += size;
                doneFiles++;
                // send event
                notifyProgress(totalFiles + totalDirs, doneFiles + doneDirs, getTotalSize(), getProcessedSize());
            }
        }

        /**
         * Throws while a cancel is pending. With cancelable set, it throws only at a node whose
         * parent equals the root field and returns quietly everywhere else.
         */
        private void checkCanceled() throws IOException {

            if (canceled.get()) {
                if (cancelable) {

                    if (parent != root)
                        // in this mode we ignore cancel request, only during recursion to determine to quit
                        return;
                } // Canceled;

                throw new IOException("Canceled");
            }
        }

        /**
         * Compares the canonical and absolute forms of the file, placed under its parent's
         * canonical path. They differ when the last component resolves elsewhere, as a link does.
         * A file with no parent is checked as given.
         */
        private boolean isSymlink(File file) throws IOException {

            File parent = file.getParentFile();
            File canon = parent == null ? file : new File(parent.getCanonicalFile(), file.getName());
            return !canon.getCanonicalFile().equals(canon.getAbsoluteFile());
        }

        /**
         * Deletes copied targets depth first. Entries that are missing or not copied count as done,
         * and failed deletes are not counted.
         */
        public final void revert() throws IOException {

            checkCanceled();

            if (directory) {

                exists = exists && target.exists();
                if (!exists) {

                    // skipped directory
                    doneDirs++;
                    return;
                }
                // Children are reverted first so the directory can be empty when deleted. A
                // directory that still holds other files fails to delete and stays uncounted.
                for (int pos = 0; pos < children.length; ++pos) {

                    children[pos].revert();
                }

                boolean deleted = false;
                try {
                    deleted = target.delete();
                } catch (Throwable e) {
                } // ignore

                if (deleted) {

                    exists = false;
                    doneDirs++;
                }

            } else {

                exists = exists && target.exists();
                if (!exists) {

                    doneFiles++;
                    return;
                }
                // The length is read before deleting, because it cannot be read afterwards.
                long s = target.length();
                boolean deleted = false;
                try {
                    deleted = target.delete();
                } catch (Throwable e) {
                } // ignore

                if (deleted) {

                    processedSize += s;
                    doneFiles++;
                    exists = false;

                }

            }

            notifyProgress(totalFiles + totalDirs, doneFiles + doneDirs, getTotalSize(), getProcessedSize());
        }

        /**
         * Deletes depth first on the source side. A missing source returns without counting or
         * posting progress, and a failed delete is simply not counted.
         */
        public final void delete() throws IOException {

            checkCanceled();

            if (directory) {
                if (!source.exists()) {
                    return;
                }

                for (int pos = 0; pos < children.length; ++pos) {

                    children[pos].delete();
                }

                boolean deleted = false;
                try {
                    deleted = source.delete();
                } catch (Throwable e) {
                } // ignore

                if (deleted) {
                    doneDirs++;
                }

            } else {
                if (!source.exists()) {
                    return;
                }


                long s = source.length();
                boolean deleted = false;
                try {
                    deleted = source.delete();
                } catch (Throwable e) {
                } // ignore

                if (deleted) {
                    doneFiles++;
                    processedSize += s;

                }

            }

            notifyProgress(totalFiles + totalDirs, doneFiles + doneDirs, getTotalSize(), getProcessedSize());
        }
    }

    /**
     * Needs a successful calculate first. In move mode, sources are deleted only after the full
     * copy has succeeded, because a copy failure throws past the delete phase. The result is true
     * when no phase threw and no revert ran.
     */
    final public boolean execute() {

        if (mMode == 1) {

            return false;
        }

        if (root == null)
            return false;

        boolean result = true;

        try {
            if (mMode == 2 || mMode == 3) {

                // Each phase resets the done counters so that its progress starts at zero.
                setState(State.COPY);
                doneFiles = 0;
                doneDirs = 0;
                processedSize = 0;
                notifyProgress(totalFiles + totalDirs, 0, getTotalSize(), 0);

                root.copy();
            }
            if (mMode == 3 || mMode == 4) {

                setState(State.DELETE);
                doneFiles = 0;
                doneDirs = 0;
                processedSize = 0;
                notifyProgress(totalFiles + totalDirs, 0, getTotalSize(), 0);
                root.delete();
            }
            // The check runs under the monitor, so a concurrent cancel cannot have its new state
            // overwritten with DONE.
            synchronized (this) {
                if (!canceled.get()) setState(State.DONE);
            }
            notifyProgress(totalFiles + totalDirs, doneFiles + doneDirs, getTotalSize(), getProcessedSize());

        } catch (Throwable e) {

            e.printStackTrace();
            result = false;
        }

        // The state is REVERT only when cancel arrived during the copy phase. The flag is cleared
        // first so that revert's own cancellation checks do not stop it, and a failing revert ends
        // in CANCELED_DIRTY.
        if (state == State.REVERT) {

            // a reverted operation never counts as successful
            result = false;
            try {
                doneFiles = 0;
                doneDirs = 0;
                processedSize = 0;
                canceled.set(false);
                root.revert();
                setState(State.CANCELED);
            } catch (Throwable t) {
                setState(State.CANCELED_DIRTY);
            }
        }

        return result;
    }

    /**
     * Posts a six-element array of operation, state, total entries, done entries, total size and
     * processed size, which EventData reads by position. A post goes out when the state changed or
     * more than 100 ms have passed, and other updates inside that window are skipped.
     */
    final protected void notifyProgress(int totalFiles, int doneFiles, long totalSize, long processedSize) {


        long time = System.currentTimeMillis();

        if (lastState != state || (time - lastUpdate) > 100 /* not more than every 100 ms 10 times per sec*/) {

            lastUpdate = time;
            lastState = state;
            Events.post(new Object[]{this,state,totalFiles,doneFiles,totalSize,processedSize}, "eventFileCopyStatuUpdate");
        }
    }

    /**
     * Any failure, including a cancel, returns false without assigning root, so execute declines
     * to run.
     */
    final public boolean calculate() {

        try {
            // this scans all files to be copied.
            setState(State.CALCULATING);
            notifyProgress(0,0,0,0);
            root = new FileNode(null, source, target);
            return true;
        } catch (Throwable e) {

            e.printStackTrace();
            return false;
        }
    }

    /**
     * For example, 3 files of 1000 bytes in 2 directories give 3000 + 2 * 4096 = 11192.
     */
    final public long getTotalSize() {
        return totalSize + totalDirs * 4096;
    }

    final public long getProcessedSize() {
        return processedSize + doneDirs * 4096;
    }


    /**
     * A copy becomes REVERT so that execute undoes it, and a delete becomes CANCELED_DIRTY. A scan
     * becomes CANCELED, and finished or already canceled states stay as they are.
     */
    final public synchronized void cancel() {

        canceled.set(true);

        doneFiles = 0;
        doneDirs = 0;
        processedSize = 0;

        switch (state) {

            case COPY:
                setState(State.REVERT);
                break;
            case DELETE:
                setState(State.CANCELED_DIRTY);
                break;
            case DONE:
                // ignore
                break;
            case CALCULATING:
                setState(State.CANCELED);
                break;
            case CANCELED:

                break;
            case CANCELED_DIRTY:
                // ignored
                break;
            case REVERT:
                // ignore
                break;
            default:
                break;

        }
    }

    public enum State {
        CALCULATING, COPY, DELETE, DONE, REVERT, CANCELED, CANCELED_DIRTY;
    }

    final public synchronized State getState() {
        return state;
    }

    protected final synchronized void setState(State state) {
        this.state = state;
    }

    public final int getTotalEntries() {

        return totalFiles + totalDirs;
    }

    public final int getMode() {
        return mMode;
    }

    final public synchronized boolean isCanceled() {

        return canceled.get();
    }

    final public void setCancelable(boolean cancelable) {

        this.cancelable = cancelable;

    }

    /**
     * totalFiles and filesCopied hold entry counts that include directories.
     */
    final public static class EventData {

        public Object[] data;
        public FileOperation fileOp;
        public State state;
        public int totalFiles;
        public int filesCopied;
        public long totalSize;
        public long sizeProcessed;
        public boolean stateChanged;

        public EventData(Object[] data) {

            update(data);
        }

        /**
         * A malformed array returns false, keeping the fields assigned before the failing element.
         * stateChanged compares against the previous update, so one instance reused across events
         * detects transitions.
         */
        public final boolean update(Object[] data) {

            try {
                this.data = data;
                this.fileOp = (FileOperation) data[0];
                State st = (State) data[1];
                stateChanged = this.state != st;
                this.state = st;
                this.totalFiles = (Integer) data[2];
                this.filesCopied = (Integer) data[3];
                this.totalSize = (Long) data[4];
                this.sizeProcessed = (Long) data[5];

                return true;

            } catch (Throwable e) {
                return false;
            }
        }

        @Override
        public final String toString() {
            return "EventData{" +
                    "data=" + Arrays.toString(data) +
                    ", fileOp=" + fileOp +
                    ", state=" + state +
                    ", totalFiles=" + totalFiles +
                    ", filesCopied=" + filesCopied +
                    ", totalSize=" + totalSize +
                    ", sizeProcessed=" + sizeProcessed +
                    ", stateChanged=" + stateChanged +
                    '}';
        }
    }
}
