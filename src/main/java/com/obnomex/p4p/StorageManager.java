package com.obnomex.p4p;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;

import app.download.DownloadManager;
import app.download.StubDownloadManager;

import listeners.EventListener;

import com.obnomex.events.Events;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.FileOperation;
import com.obnomex.util.FontUtils;
import com.obnomex.util.ProcessFinder;

import de.torremex.diezeit.epaper.android.R;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * The storage manager consolidates everything around storage usage - volume listing, selection, migration as well as monitoring if a
 * volume gets unmounted.<br>
 * 
 * The selected storage is closely bound to the {@link DownloadManager}, which is initialized on it.
 */
public final class StorageManager
{
    /**
     * Lazily created by getInstance() and never reset, so the volumes cached in it live for the
     * whole process.
     */
    protected static StorageManager instance;

    public static UnmountedWatcher newUnmountedWatcher(final Activity _activity)
    {
        return new UnmountedWatcher(_activity);
    }

    /**
     * Not synchronized; concurrent first calls from different threads could each create an
     * instance.
     */
    public static StorageManager getInstance()
    {
        if (instance == null)
        {
            instance = new StorageManager();
        }
        return instance;
    }

    /**
     * Both checks go through getMainVolume(true) and getPrimaryVolume(true), which post the
     * matching unmounted event as a side effect, so calling this alone is enough to trigger an
     * UnmountedWatcher dialog.
     */
    public static boolean isStorageUsable()
    {
        // first check if main volume is there
        final StorageVolume _mainvolume = getInstance().getMainVolume(true);
        // The main volume is checked first, so when both are gone only the main-storage event is
        // posted and the primary check is skipped.
        if (_mainvolume == null || _mainvolume.isMounted() == false || _mainvolume.isWritable() == false) { return false; }
        // second check primary storage
        final StorageVolume _primaryvolume = getInstance().getPrimaryVolume(true);
        if (_primaryvolume == null || _primaryvolume.isMounted() == false || _primaryvolume.isWritable() == false) { return false; }
        // else
        return true;
    }

    /**
     * A null _changestorage leaves only the close button, which is how the main-storage case
     * blocks the user.
     */
    public static void showUnmountedDialog(final Activity _activity, final String _message,
            final String _cancelbutton, final String _changestorage)
    {
        // Dialogs must be created and shown on the UI thread, while the unmounted events may be
        // posted from any thread.
        _activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                final Context _context = _activity;
                try
                {
                    // Only one unmounted dialog is kept at a time: one already showing for the
                    // same activity is kept, one for another activity is replaced.
                    if (getCurrentDialog() != null && getCurrentDialog().isShowing())
                    {
                        if (getCurrentDialog().getContext().equals(_activity))
                        {
                            // already displayed for this context, so get out here
                            return;
                        }
                        // Dismissing triggers DialogDismissListener, which clears currentDialog
                        // before the new dialog is stored below.
                        getCurrentDialog().dismiss();
                    }
                }
                catch (Throwable _t)
                {
                }
                final AlertDialog.Builder _builder = new AlertDialog.Builder(_context);
                _builder.setCancelable(false);
                _builder.setMessage(_message);
                // cancel button labeled properly
                _builder.setPositiveButton(_cancelbutton, new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface _dialog, final int _which)
                    {
                        // after cancel, close the app - it cannot be used anyways
                        _activity.finish();
                    }
                });
                // if we have a third text and display the dialog within a P4PActivity, add an option
                // to trigger the change-storage screen
                if (_changestorage != null && _context instanceof P4PActivity)
                {
                    // only offer the storage change when running in the app's main process
                    if (ProcessFinder.findCurrent(_context).processName.equals(_context.getPackageName()))
                    {
                        _builder.setNegativeButton(_changestorage, new DialogInterface.OnClickListener()
                        {
                            public void onClick(final DialogInterface _dialog, final int _which)
                            {
                                // open the storage options!
                                StorageManager.getInstance().showStorageOptions(_activity);
                            }
                        });
                    }
                }
                _builder.setOnDismissListener(new DialogDismissListener());
                final AlertDialog _dialog = _builder.create();
                // Only the buttons close it; touching outside must not leave the app running
                // without storage.
                _dialog.setCanceledOnTouchOutside(false);
                _dialog.show();
                // Stored after show so a later call can recognise and replace this dialog;
                // DialogDismissListener clears it again.
                setCurrentDialog(_dialog);
            }
        });
    }

    /**
     * The main storage volume is the app's files directory on the primary external storage.
     * 
     * @return the main storage volume or null, if only mounted volumes are requested and the external storage is not mounted
     */
    public StorageVolume getMainVolume(final boolean _onlymounted)
    {
        // A mount check failure returns null without touching the cached internalVolume, so a
        // later call can return it again once remounted.
        boolean _unmounted = false;
        if (_onlymounted)
        {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false)
            {
                // Posted every time the check fails, so each caller passing true can raise the
                // unmounted dialog again.
                Events.post(null, "evP4PStorageMainStorageUnmounted");
                _unmounted = true;
            }
        }
        if (_unmounted) { return null; }
        //
        if (internalVolume != null) { return internalVolume; }
        final File _primarystorage = App.getInstance().getExternalFilesDir(null);
        // parse a label for it - depending on app configuration (either internal or first external)
        String _label = null;
        // also makes sure the external cache directory exists
        App.getInstance().getExternalCacheDir();
        // The label is chosen by whether primary external storage is removable, not by the
        // directory itself.
        if (Environment.isExternalStorageRemovable())
        {
            // The index 0 is the format argument of the sdcard name string, matching the first
            // entry of listVolumes.
            _label =
                    App.getInstance().getString(R.string.p4pstorageExternalSdcardName, 0).trim();
        }
        else
        {
            _label = App.getInstance().getString(R.string.p4pstorageInternalSdcardName);
        }
        return (internalVolume = new StorageVolume(_primarystorage, _label));
    }

    /**
     * Try to open the stored primary storage volume, if available.<br>
     * If no primary storage was stored yet, return the main volume instance.
     * 
     * @param _onlymounted if set and the primary storage is not mounted, null is returned
     * 
     * @return the storage volume that is chosen as the primary storage
     */
    public StorageVolume getPrimaryVolume(final boolean _onlymounted)
    {
        // read the path from the settings
        final String _primary = App.getPreferences().getString("prefP4PStoragePrimaryStoragePath", null);
        if (_primary == null)
        {
            // we use the main volume (since we don't have further configuration!)
            return this.getMainVolume(_onlymounted);
        }
        else
        {
            final File _primarydir = new File(_primary);
            //
            boolean _unmounted = false;
            // A stored path on an unmounted volume yields null and the primary-unmounted event,
            // even if primaryVolume is still cached.
            if (_onlymounted)
            {
                if (EnvironmentCompat.getStorageState(_primarydir).equals(Environment.MEDIA_MOUNTED) == false)
                {
                    Events.post(null, "evP4PStoragePrimaryStorageUnmounted");
                    _unmounted = true;
                }
            }
            //
            if (_unmounted) { return null; }
            else if (this.primaryVolume == null)
            {
                final StorageVolume[] _volumes = this.listVolumes(_onlymounted);
                for (int i = 0; i < _volumes.length; i++)
                {
                    StorageVolume _v = _volumes[i];
                    // A volume is taken only if it is mounted and its directory equals the stored
                    // path exactly.
                    if (_v == null || _v.isMounted() == false || _v.getDirectory().equals(_primarydir) == false)
                    {
                        continue;
                    }
                    this.primaryVolume = _v;
                    break;
                }
            }
            return this.primaryVolume;
        }
    }

    /**
     * @param _volume
     * @return true if setting this storage volume as the primary storage volune was possible (e.g. volume wasn't null or
     *         unmounted)
     */
    public boolean setPrimaryVolume(final StorageVolume _volume)
    {
        // A rejected volume leaves both the cached primaryVolume and the stored preference
        // unchanged.
        if (_volume == null || _volume.isMounted() == false || _volume.isWritable() == false) { return false; }
        primaryVolume = _volume;
        final String _path = _volume.getDirectory().getPath();
        // store the selection
        App.getPreferences().edit().putString("prefP4PStoragePrimaryStoragePath", _path).commit();
        return true;
    }

    public StorageVolume[] listVolumes(final boolean _onlymounted)
    {
        // Package-specific cache and files directories, one per storage volume; entries can be
        // null for volumes that are currently unavailable.
        final File[] _package_cachedirs = ContextCompat.getExternalCacheDirs(App.getInstance());
        final File[] _package_filedirs = ContextCompat.getExternalFilesDirs(App.getInstance(), null);
        // One slot per files directory, so the result keeps the platform order and may contain
        // volumes with a null directory.
        final StorageVolume[] _volumes = new StorageVolume[_package_filedirs.length];
        String _label = null;
        // With _onlymounted set and external storage not mounted this is null and the next line
        // throws a NullPointerException.
        final StorageVolume _main = getMainVolume(_onlymounted);
        final File _internal = _main.getDirectory();
        // now list all sdcards
        for (int i = 0; i < _package_filedirs.length; i++)
        {
            // find if it is internal
            if (_internal.equals(_package_filedirs[i]))
            {
                _label = _main.label;
            }
            else
            {
                _label =
                        App.getInstance().getString(R.string.p4pstorageExternalSdcardName, i).trim();
            }
            _volumes[i] = new StorageVolume(_package_filedirs[i], _label);
            // check some exception cases
            final File _mountdir = (_package_filedirs[i] == null ? null : _package_filedirs[i].getParentFile());
            // try to find the correct package cache dir for this file dir
            if (_mountdir != null)
            {
                // The matching cache directory is found but not stored anywhere; the loop has no
                // effect on the returned volumes.
                for (int j = 0; j < _package_cachedirs.length; j++)
                {
                    if (_package_cachedirs[j] == null || _package_cachedirs[j].getParentFile() == null)
                    {
                        continue;
                    }
                    if (_package_cachedirs[j].getParentFile().equals(_mountdir))
                    {
                        // found the right mount point
                        break;
                    }
                }
            }
            else
            {
                getMainVolume(false);
            }
        }
        return _volumes;
    }

    public void showStorageOptions(final Activity _activity)
    {
        // Built before the volume list so the StorageOptionsDialog can reach the dialog and its
        // apply button once shown.
        final AlertDialog.Builder _builder = new AlertDialog.Builder(_activity);
        final StorageOptionsDialog _options = new StorageOptionsDialog(_activity);
        _builder.setView(_options.view);
        _builder.setNegativeButton(R.string.p4pstorageChooseOptionScreenCancel, new CancelOptionListener());
        _builder.setPositiveButton(R.string.p4pstorageChooseOptionScreenApply, new ApplyOptionListener(_activity, _options));
        _builder.setTitle(R.string.p4pstorageChooseOptionScreenTitle);
        final AlertDialog _dialog = _builder.create();
        _options.dialog = _dialog;
        _dialog.setOnShowListener(_options);
        //
        final StorageVolume[] _volumes = listVolumes(false);
        //
        final StringBuilder _sb = new StringBuilder();
        //
        for (int i = 0; i < _volumes.length; i++)
        {
            final StorageVolume _volume = _volumes[i];
            _sb.setLength(0); // clear
            // Reset for every volume so each button gets only its own text.
            _sb.trimToSize();
            // printout the memory stats only if it is available
            _sb.append(_volume.label);
            //
            RadioButton _button = new AppCompatRadioButton(_options.context, null);
            if (_volume.isMounted() && _volume.isWritable())
            {
                _sb.append(" ( ");
                // total size of the volume, -1 if it cannot be determined
                long _total = -1L;
                try
                {
                    final StatFs _fs = new StatFs(_volume.getDirectory().getAbsolutePath());
                    final long _blocksize = _fs.getBlockSizeLong();
                    // Example: 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes in total.
                    _total = _fs.getBlockCountLong() * _blocksize;
                }
                catch (Throwable _t)
                {
                }
                _sb.append(FontUtils.formatSize(_total));
                _sb.append(" total / ");
                //
                _sb.append(FontUtils.formatSize(_volume.getFreeSpace()));
                _sb.append(" free ");
                _sb.append(")");
                // if this storage volume is currently used!
                if (_volume.equals(_options.originalVolume))
                {
                    _sb.append(" - ");
                    _sb.append("ACTIVE");
                }
                _button.setEnabled(true);
            }
            else
            {
                _sb.append(" ( ");
                _sb.append("NOT MOUNTED");
                _sb.append(" ");
                _sb.append(")");
                _button.setEnabled(false);
            }
            // add tag and make it unique
            _button.setTag(_volume);
            _button.setText(_sb.toString());
            _options.radioGroup.addView(_button);
            // if this is the current primary storage, check it
            if (_volume.equals(getPrimaryVolume(false)))
            {
                _button.setChecked(true);
            }
        }
        _options.radioGroup.setOnCheckedChangeListener(_options);
        _dialog.show();
    }

    /**
     * Building the main volume here caches internalVolume regardless of mount state, since
     * _onlymounted is false.
     */
    protected StorageManager()
    {
        // initialize the main volume
        this.getMainVolume(false);
    }

    protected StorageVolume primaryVolume;

    protected StorageVolume internalVolume;

    /**
     * Chosen by the user in the migration chooser and passed as the single argument of the task.
     */
    static enum MigrationMode
    {
        /**
         * The files are NOT touched in any way.<br>
         * This is the standard settings that is called if no volume change is performed.
         */
        LEAVE_OLD_UNTOUCHED,
        /**
         * SPECIAL CASE!<br>
         * The content of the old volume is moved to the new volume, only possible when the new volume has enough space to accommodate all
         * of the existing files.
         */
        MOVE_OLD_TO_NEW,
        /**
         * In this mode the data of the old storage will not be moved, instead everything is deleted.
         */
        DELETE_OLD
    }

    /**
     * Result of doInBackground; the first three mean the new volume stays primary, the cancel and
     * low-space results restore the old one.
     */
    enum MigrationResult
    {
        /**
         * Files were moved from the old to the new volume.
         */
        MOVE_OK,
        /**
         * The contents of the old storage was deleted.
         */
        DELETE_OK,
        /**
         * The old storage was left in its original state
         */
        LEAVE_OK,
        /**
         * Changing the storage failed since the new volume could not be found or is unmounted. the old storage is still there
         */
        NEW_STORAGE_COULD_NOT_BE_SELECTED,
        /**
         * The migration of old files would be needed but the new storage has not enough space
         */
        MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET,
        /**
         * The migration was not completed but it was canceled before anything was touched
         */
        CANCELED_CLEAN,
        /**
         * Migration was canceled and the stores may be left partially changed (new and old are filled)
         */
        CANCELED_DIRTY
    }

    /**
     * Will present a show migration task screen to guide through the migration process
     */
    public static final class StorageMigrationTask extends BaseAsyncTask implements Application.ActivityLifecycleCallbacks, EventListener
    {
        @Override
        protected void onPreExecute()
        {
        }

        @Override
        public boolean onEvent(final Object _sender, final String _event)
        {
            // check for file copy notify from file copy operation - will update the progress bar
            if (_event.equals("eventFileCopyStatuUpdate"))
            {
                // Once onPostExecute has stored a result, late updates are ignored.
                if (result != null)
                {
                    // we are already done!
                    return false;
                }
                // is the activity still there?
                if (activityRef.get() == null)
                {
                    return true;
                }
                //
                // record the current status! and the event component
                if (pendingUpdate == null)
                {
                    // Created from the first event only; later events update it in place.
                    pendingUpdate = new FileOperation.EventData((Object[]) _sender);
                }
                // may record the pending updated - or get void
                if (pendingUpdate.update((Object[]) _sender))
                {
                    // Bytes are shifted to KiB so large sizes fit the int progress bar, e.g. 3 GiB
                    // becomes 3,145,728.
                    int _add_total = (int) (pendingUpdate.totalSize >> 10);
                    switch (pendingUpdate.state)
                    {
                        case CALCULATING:
                            progressDialog.show();
                            if (pendingUpdate.stateChanged)
                            {
                                // no determinate progress while calculating
                                progressDialog.progressBar.setIndeterminate(true);
                                if (progressDialog.progressBar.getVisibility() != View.VISIBLE)
                                {
                                    progressDialog.progressBar.setVisibility(View.VISIBLE);
                                }
                            }
                            // While calculating, the running size and file count are shown; the
                            // size is not shifted to KiB here.
                            progressDialog.setFilesProgress((int) pendingUpdate.totalSize, pendingUpdate.totalFiles);
                            return true;
                        case COPY:
                            progressDialog.show();
                            if (pendingUpdate.stateChanged)
                            {
                                // once the status switches, display it
                                final String _text = formatStatus(R.string.p4pstorageMigrationStepCopyingFiles);
                                // connect a runnable directly to the UI thread
                                Activity _activity = getActivity();
                                if (_activity != null)
                                {
                                    _activity.runOnUiThread(new SetTextRunnable(this, _text));
                                }
                            }
                            progressDialog.setFilesProgress(pendingUpdate.filesCopied, pendingUpdate.totalFiles);
                            progressDialog.setProgress((int) (pendingUpdate.sizeProcessed >> 10), _add_total);
                            return true;
                        case DELETE:
                            // once the status switches, display it
                            progressDialog.show();
                            if (pendingUpdate.stateChanged)
                            {
                                final String _text = formatStatus(R.string.p4pstorageMigrationStepDelete);
                                // connect a runnable directly to the UI thread
                                Activity _activity = getActivity();
                                if (_activity != null)
                                {
                                    _activity.runOnUiThread(new SetTextRunnable(this, _text));
                                }
                                // also enable or disable cancel
                                progressDialog.positiveButton.setEnabled(pendingUpdate.fileOp.getMode() == 4);
                            }
                            progressDialog.setFilesProgress(pendingUpdate.filesCopied, pendingUpdate.totalFiles);
                            progressDialog.setProgress((int) (pendingUpdate.sizeProcessed >> 10), _add_total);
                            return true;
                        case REVERT:
                            if (pendingUpdate.stateChanged)
                            {
                                final String _text = formatStatus(R.string.p4pstorageMigrationStepCopyingFiles);
                                // connect a runnable directly to the UI thread
                                Activity _activity = getActivity();
                                if (_activity != null)
                                {
                                    _activity.runOnUiThread(new StartLoadRunnable(this, _text, false));
                                }
                            }
                            // Cleanup counts downwards: with 40 of 100 files copied, 60 remains
                            // out of 100.
                            progressDialog.setFilesProgress(pendingUpdate.totalFiles - pendingUpdate.filesCopied,
                                    pendingUpdate.totalFiles);
                            progressDialog.setProgress(pendingUpdate.totalFiles - pendingUpdate.filesCopied,
                                    pendingUpdate.totalFiles);
                            return true;
                    }
                }
            }
            return false;
        }

        @Override
        protected Object doInBackground(Object[] _args)
        {
            // The mode array is built by startMigration with exactly one element.
            final MigrationMode _mode = ((MigrationMode[]) _args)[0];
            // no matter what the result is - we know if this is success or not
            MigrationResult _result_status = null;
            // The new volume is made primary before any files move, so a failure to select it
            // leaves everything untouched.
            if (StorageManager.getInstance().setPrimaryVolume(newVolume) == false)
            {
                // if this failed, there is no sense in migration!
                _result_status = MigrationResult.NEW_STORAGE_COULD_NOT_BE_SELECTED;
            }
            else
            {
                // continue with migration
                _result_status = migrate(oldVolume, newVolume, _mode);
                // determine the correct action
                switch (_result_status)
                {
                    case DELETE_OK:
                    case LEAVE_OK:
                    case MOVE_OK:
                        // initialize the download manager on the new volume
                        DownloadManager.init(App.getInstance().getApplicationContext(),
                                newVolume.directory);
                        Events.post(newVolume,
                                "evP4PStoragePrimaryStorageChanged");
                        break;
                    case MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET:
                    case CANCELED_CLEAN:
                    case CANCELED_DIRTY:
                        // in all error cases - return to the old state!
                        // reset the primary volume
                        StorageManager.getInstance().setPrimaryVolume(oldVolume);
                        break;
                    default:
                }
            }
            return _result_status;
        }

        @Override
        protected void onProgressUpdate(Object[] _progress)
        {
            // Values are built elsewhere: -1 hides the bar, 0 makes it indeterminate, any other
            // value is shown against the maximum in the second element.
            final Integer[] _values = (Integer[]) _progress;
            final int _value = _values[0];
            try
            {
                if (_value == -1)
                {
                    // kill the progress bar
                    progressDialog.progressBar.setVisibility(View.GONE);
                    return; // but only that part!
                }
                // else
                else if (_value == 0)
                {
                    progressDialog.progressBar.setIndeterminate(true);
                    if (progressDialog.progressBar.getVisibility() != View.VISIBLE)
                    {
                        progressDialog.progressBar.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    progressDialog.setProgress(_value, _values[1]);
                }
            }
            catch (Throwable _t)
            {
                // dialog is away or something else
            }
        }

        public StorageMigrationTask()
        {
        }

        @Override
        protected void onPostExecute(Object _result)
        {
            final MigrationResult _state = (MigrationResult) _result;
            // Stops following activities before the result dialog, so later lifecycle events no
            // longer touch this task.
            App.getInstance().unregisterActivityLifecycleCallbacks(StorageMigrationTask.this);
            // Set before anything else can read it, so onEvent ignores further file updates.
            result = _state;
            Activity _activity = getActivity();
            // Without a live activity the result is neither shown nor is the init event posted.
            if (_activity != null)
            {
                // first run through a runnable
                _activity.runOnUiThread(new ShowMigrationDialogRunnable(this, _state));
                //
                // then update app state
                Events.post(App.getInstance().getState(), "evAppInitDone");
            }
        }

        protected String formatStatus(final int _status)
        {
            final String _status_msg = App.getInstance().getString(_status);
            // Each status string gets old label, new label, formatted byte total and file count as
            // format arguments, in this order.
            return (String.format(_status_msg, oldVolume.label, newVolume.label,
                    FontUtils.formatSize(bytesTotal), filesTotal));
        }

        protected Activity getActivity()
        {
            return (activityRef.get());
        }

        /**
         * Called on the UI thread from ApplyOptionListener; an unmounted or missing old volume
         * skips the chooser and only switches the volume.
         */
        protected void start(final Activity _activity, final StorageVolume _old, final StorageVolume _new)
        {
            // start to perform a migration from _old to _new volume
            this.oldVolume = _old;
            this.newVolume = _new;
            this.activityRef = new WeakReference<Activity>(_activity);
            //
            App.getInstance().registerActivityLifecycleCallbacks(this);
            //
            // only a mounted old volume may hold files that need a decision
            if (_old != null && _old.isMounted())
            {
                // show the chooser on the main thread
                new Handler(Looper.getMainLooper()).post(new MigrationDialogRunnable(this, oldVolume, newVolume));
            }
            else
            {
                // start the job directly
                this.startMigration(MigrationMode.LEAVE_OLD_UNTOUCHED);
            }
        }

        public void onActivityCreated(Activity _activity, Bundle _savedState)
        {
        }

        /**
         * The progress dialog is dismissed with its activity to avoid leaking the window; updates
         * keep being recorded until a later resume.
         */
        public void onActivityStopped(Activity _activity)
        {
            // progressDialog may not exist yet, e.g. while the chooser is open.
            if (_activity == activityRef.get())
            {
                if (progressDialog != null && progressDialog.dialog != null && progressDialog.dialog.isShowing())
                {
                    progressDialog.dialog.dismiss();
                    // drop the dialog bound to this activity, show() rebuilds it for the next one
                    progressDialog.dialog = null;
                }
                // release reference to the activity
                activityRef.clear();
            }
        }

        public void onActivitySaveInstanceState(Activity _activity, Bundle _outState)
        {
        }

        public void onActivityResumed(Activity _activity)
        {
            // Any resumed activity becomes the target for further dialogs, not only the one that
            // started the task.
            activityRef = new WeakReference<Activity>(_activity);
            if (pendingUpdate == null)
            {
                // no file operation update recorded yet
                return;
            }
            // get pending updates - must be released
            final Object[] _params = pendingUpdate.data;
            // Cleared before replay so onEvent builds a fresh EventData from the stored data.
            pendingUpdate = null; // send only once - will be recreated on demand
            // now check if there is something to do
            onEvent(_params, "eventFileCopyStatuUpdate");
        }

        public void onActivityPaused(Activity _activity)
        {
        }

        public void onActivityDestroyed(Activity _activity)
        {
        }

        public void onActivityStarted(Activity _activity)
        {
        }

        /**
         * Runs on the background thread; only the .zips folder under the volume directory is moved
         * or deleted.
         */
        MigrationResult migrate(final StorageVolume _old, final StorageVolume _new, final MigrationMode _mode)
        {
            // if nothing to do
            MigrationResult _result = MigrationResult.LEAVE_OK;
            // first option to act
            if (_mode == MigrationMode.LEAVE_OLD_UNTOUCHED)
            {
                // nothing to do here
            }
            else
            {
                // ui info text
                publishProgress(new Integer[] { 0 });
                final String _status = formatStatus(R.string.p4pstorageMigrationStepPrepare);
                Activity _activity = getActivity();
                if (_activity != null)
                {
                    _activity.runOnUiThread(new SetTextRunnable(this, _status));
                }
                if (_mode == MigrationMode.MOVE_OLD_TO_NEW)
                {
                    final File _oldzipsdir = new File(_old.directory, ".zips");
                    final File _newzipdir = new File(_new.directory, ".zips");
                    // The target folder has to exist before the move is created.
                    _newzipdir.mkdirs();
                    fileMover = FileOperation.createMove(_oldzipsdir, _newzipdir);
                    Events.register("eventFileCopyStatuUpdate", this);
                    // check how much space on the new directory
                    final long _target_free = newVolume.getFreeSpace() - (10 << 20); // minimum 10MB buffer on target
                    // The calculation pass collects size and file count without moving anything,
                    // and can be canceled.
                    boolean _ok = fileMover.calculate();
                    // record display information (i.e. calculated size and files)
                    bytesTotal = fileMover.getTotalSize();
                    filesTotal = fileMover.getTotalEntries();
                    // unless the move succeeds or gets canceled, the target space counts as not sufficient
                    _result = MigrationResult.MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET;
                    // A failed calculation without cancel falls through and still reports low
                    // space.
                    if (_ok == false && fileMover.isCanceled())
                    {
                        if (fileMover.getState() == FileOperation.State.CANCELED)
                        {
                            _result = MigrationResult.CANCELED_CLEAN;
                        }
                        else if (fileMover.getState() == FileOperation.State.CANCELED_DIRTY)
                        {
                            _result = MigrationResult.CANCELED_DIRTY;
                        }
                    }
                    // check space requirement
                    else if (_ok && _target_free >= fileMover.getTotalSize())
                    {
                        // the target space is sufficient -> then move files from old to new location
                        fileMover.setCancelable(false);
                        _ok = fileMover.execute();
                        if (_ok)
                        {
                            _result = MigrationResult.MOVE_OK;
                        }
                        else
                        {
                            if (fileMover.getState() == FileOperation.State.CANCELED)
                            {
                                _result = MigrationResult.CANCELED_CLEAN;
                            }
                            else if (fileMover.getState() == FileOperation.State.CANCELED_DIRTY)
                            {
                                _result = MigrationResult.CANCELED_DIRTY;
                            }
                        }
                    }
                }
                else if (_mode == MigrationMode.DELETE_OLD)
                {
                    // we need to clean up the old location
                    final File _oldzipsdir = new File(_old.directory, ".zips");
                    fileMover = FileOperation.createDelete(_oldzipsdir);
                    Events.register("eventFileCopyStatuUpdate", this);
                    //
                    final boolean _ok = fileMover.calculate();
                    // Unlike the move, the delete returns early on cancel, so bytesTotal and
                    // filesTotal are not updated.
                    if (_ok == false && fileMover.isCanceled())
                    {
                        if (fileMover.getState() == FileOperation.State.CANCELED)
                        {
                            return MigrationResult.CANCELED_CLEAN;
                        }
                        else if (fileMover.getState() == FileOperation.State.CANCELED_DIRTY)
                        {
                            return MigrationResult.CANCELED_DIRTY;
                        }
                    }
                    bytesTotal = fileMover.getTotalSize();
                    filesTotal = fileMover.getTotalEntries();
                    // this time we make it cancelable by access to the outside!
                    fileMover.setCancelable(true);
                    if (fileMover.execute())
                    {
                        _result = MigrationResult.DELETE_OK;
                    }
                    else
                    {
                        if (fileMover.getState() == FileOperation.State.CANCELED)
                        {
                            _result = MigrationResult.CANCELED_CLEAN;
                        }
                        else if (fileMover.getState() == FileOperation.State.CANCELED_DIRTY)
                        {
                            _result = MigrationResult.CANCELED_DIRTY;
                        }
                    }
                }
            }
            //
            return (_result);
        }

        protected void startMigration(final MigrationMode _mode)
        {
            // LEAVE_OLD_UNTOUCHED shows no progress dialog, since no files are touched.
            switch (_mode)
            {
                case LEAVE_OLD_UNTOUCHED:
                    break;
                case DELETE_OLD:
                    // show an indeterminate progress while preparing
                    final String _status = formatStatus(R.string.p4pstorageMigrationStepPrepare);
                    // connect a runnable directly to the UI thread
                    Activity _activity = getActivity();
                    if (_activity != null)
                    {
                        _activity.runOnUiThread(new StartLoadRunnable(this, _status, true));
                    }
                    //
                    break;
                case MOVE_OLD_TO_NEW:
                    // show an indeterminate progress while preparing
                    final String _prep_status = formatStatus(R.string.p4pstorageMigrationStepPrepare);
                    // connect a runnable directly to the UI thread
                    Activity _act = getActivity();
                    if (_act != null)
                    {
                        _act.runOnUiThread(new StartLoadRunnable(this, _prep_status, true));
                    }
                    //
                    break;
            }
            // now ... stop all download workers to ensure we have no conflict here
            final Context _context = App.getInstance();
            try
            {
                final Intent _intent =
                        new Intent(_context.getApplicationContext(), PdfPPDService.class);
                // The special path value together with the cancel flag asks the service to cancel
                // every task, not one directory.
                _intent.putExtra("ppdPdfDirPath", "CANCEL_ALL_TASKS");
                _intent.putExtra("ppdFlagCancel", true);
                // ask the pdf service to cancel all of its tasks
                _context.startService(_intent);
            }
            catch (final Throwable _t)
            {
            }
            // then stop all download processes now
            DownloadManager.getInstance().stopAll();
            //
            // let the world know that we are going to switch the storage volume
            Events.post(StorageMigrationTask.this, "evP4PStoragePrimaryStorageWillChange");
            // then start the migration process
            executeOnExecutor(DownloadManager.getExecutor(), new MigrationMode[] { _mode });
        }

        protected StorageVolume oldVolume;

        protected StorageVolume newVolume;

        private WeakReference<Activity> activityRef;

        protected MigrationProgressDialog progressDialog;

        protected FileOperation fileMover;

        protected long bytesTotal = 0;

        protected int filesTotal = 0;

        /**
         * Volatile because it is written in onPostExecute and read from event callbacks on other
         * threads.
         */
        protected volatile MigrationResult result = null;

        protected FileOperation.EventData pendingUpdate = null;
    }

    /**
     * Inner class: it uses the outer StorageManager to read the current primary volume.
     */
    public final class StorageOptionsDialog implements DialogInterface.OnShowListener, RadioGroup.OnCheckedChangeListener
    {
        public StorageOptionsDialog(final Context _context)
        {
            context = _context;
            //
            view = LayoutInflater.from(context).inflate(R.layout.p4pstorage_manager_options_dialog,
                    new FrameLayout(context), false);
            // we must be able to reach back from the view to the dialog itself
            view.setTag(this);
            radioGroup = (RadioGroup) view.findViewById(R.id.p4pstorageDialogRadioGroup);
            // Both start as the current primary; apply stays disabled until a different volume is
            // checked.
            selectedVolume = originalVolume = getPrimaryVolume(false);
        }

        public void onCheckedChanged(RadioGroup _group, int _checked)
        {
            for (int i = 0; i < _group.getChildCount(); i++)
            {
                RadioButton _current = ((RadioButton) _group.getChildAt(i));
                if (_current.isChecked())
                {
                    selectedVolume = (StorageVolume) _current.getTag();
                }
            }
            // check if the current selection is the selection
            applyButton.setEnabled(originalVolume == null || originalVolume.equals(selectedVolume) == false);
        }

        public void onShow(DialogInterface _dialog)
        {
            // The button exists only after show, which is why it is fetched here and not when the
            // dialog is built.
            applyButton = dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
            // init with disabled state - thats the basis
            applyButton.setEnabled(false);
        }

        protected Context context;

        protected Button applyButton;

        protected View view;

        protected RadioGroup radioGroup;

        protected AlertDialog dialog;

        protected StorageVolume originalVolume;

        protected StorageVolume selectedVolume;
    }

    /**
     * A storage volume is described by the app's directory on it and a label to display.
     */
    public final class StorageVolume
    {
        protected StorageVolume(final File _directory, final String _label)
        {
            directory = _directory;
            label = _label;
        }

        /**
         * @return the available bytes on the volume or -1 if they cannot be determined
         */
        public long getFreeSpace()
        {
            // Stays -1 when StatFs fails, which callers must treat as unknown and not as zero.
            long _free = -1L;
            try
            {
                final StatFs _fs = new StatFs(directory.getAbsolutePath());
                final long _blocksize = _fs.getBlockSizeLong();
                // Counts only blocks available to the app, so it can be smaller than the raw free
                // space.
                _free = _fs.getAvailableBlocksLong() * _blocksize;
            }
            catch (Throwable _t)
            {
            }
            return _free;
        }

        public File getDirectory()
        {
            return directory;
        }

        public boolean isWritable()
        {
            if (directory == null)
            {
                return false;
            }
            // Checked through file permissions only; no write is attempted.
            return directory.canRead() && directory.canWrite();
        }

        public boolean isMounted()
        {
            if (directory == null)
            {
                return false;
            }
            return EnvironmentCompat.getStorageState(directory).equals(Environment.MEDIA_MOUNTED);
        }

        @Override
        public boolean equals(Object _other)
        {
            if (this == _other)
            {
                return true;
            }
            // Equality and hash rest only on the directory; the label is ignored and a null
            // directory never equals another volume.
            if (_other != null && StorageVolume.class == _other.getClass())
            {
                final StorageVolume _volume = (StorageVolume) _other;
                if (directory != null && _volume.directory != null && directory.equals(_volume.directory))
                {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            if (directory == null)
            {
                return 0;
            }
            return directory.hashCode();
        }

        File directory;

        String label;
    }

    /**
     * The class MigrationProgressDialog is a class that holds the elements of the migration progress dialog and also allows us to update
     * it from the outside in form of UI update events.<br>
     */
    final static class MigrationProgressDialog implements DialogInterface.OnClickListener,
            DialogInterface.OnShowListener, DialogInterface.OnDismissListener
    {
        /**
         * Constructed from a StartLoadRunnable on the UI thread, which needs a live activity for
         * inflation.
         */
        protected MigrationProgressDialog(final StorageMigrationTask _task, final String _status, final boolean _cancelable)
        {
            task = _task;
            description = _status;
            cancelable = _cancelable;
            // construct the ui
            buildDialog();
        }

        protected void buildDialog()
        {
            final View _view =
                    LayoutInflater.from(task.getActivity()).inflate(R.layout.p4pstorage_migration_progress_dialog,
                            new FrameLayout(task.getActivity()), false);
            descriptionView = (TextView) _view.findViewById(R.id.p4pstorageMigrationDialogDescription);
            descriptionView.setText(description);
            progressBar = (ProgressBar) _view.findViewById(R.id.p4pstorageMigrationDialogProgress);
            filesView = (TextView) _view.findViewById(R.id.p4pstorageMigrationDialogFiles);
            //
            final AlertDialog.Builder _builder = new AlertDialog.Builder(task.getActivity());
            _builder.setView(_view);
            _builder.setTitle(R.string.p4pstorageMigrationScreenTitle);
            _builder.setCancelable(false);
            // if user can cancel, update the button stats
            if (cancelable)
            {
                _builder.setPositiveButton(R.string.p4pstorageMigrationCancelOpt, this);
            }
            // then add a listener for dismissal
            _builder.setOnDismissListener(this);
            // click, show
            dialog = _builder.create();
            dialog.setOnShowListener(this);
            dialog.setCanceledOnTouchOutside(false);
        }

        public void onClick(DialogInterface arg0, int _button)
        {
            // The single button is the positive one, labelled as the cancel option.
            if (_button == DialogInterface.BUTTON_POSITIVE) // the cancel option
            {
                // we must be able to cancel the task!
                synchronized (task)
                {
                    try
                    {
                        task.fileMover.cancel();
                    }
                    catch (Throwable _t)
                    {
                    }
                }
            }
        }

        public void onDismiss(DialogInterface arg0)
        {
        }

        /**
         * Updates the progress based on the processed data amount
         * 
         * @param _value
         * @param _max
         */
        public void setProgress(final int _value, final int _max)
        {
            progressBar.setMax(_max);
            // The maximum is set before the progress so the value is not clamped against an old
            // maximum.
            progressBar.setProgress(_value);
            progressBar.setIndeterminate(false);
            if (progressBar.getVisibility() != View.VISIBLE)
            {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        public void setFilesProgress(final int _value, final int _max)
        {
            filesView.setText(filesView.getContext().getString(R.string.p4pstorageMigrationProgressFile, _value, _max));
        }

        /**
         * Rebuilds the dialog if it was dropped, and does nothing if already visible, so repeated
         * progress events cost little.
         */
        public void show()
        {
            if (dialog == null)
            {
                buildDialog();
            }
            else if (dialog.isShowing())
            {
                // do nothing
                return;
            }
            dialog.show();
        }

        @Override
        public void onShow(DialogInterface _dialog)
        {
            // The positive button exists only once shown; it stays null for a dialog built without
            // cancel.
            positiveButton = this.dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
        }

        protected boolean cancelable;

        protected String description;

        protected TextView descriptionView;

        protected ProgressBar progressBar;

        protected TextView filesView;

        protected AlertDialog dialog;

        protected Button positiveButton;

        final protected StorageMigrationTask task;
    }

    /**
     * Holds at most one unmounted dialog; it is cleared by DialogDismissListener when that dialog
     * closes.
     */
    private static AlertDialog currentDialog;

    /**
     * @return the currentDialog
     */
    static AlertDialog getCurrentDialog()
    {
        return currentDialog;
    }

    /**
     * @param _currentDialog the currentDialog to set
     */
    static void setCurrentDialog(AlertDialog _currentDialog)
    {
        currentDialog = _currentDialog;
    }

    /**
     * The {@link UnmountedWatcher} watches for unmounted storage volumes on behalf of an activity and shows a blocking dialog.
     * {@link UnmountedWatcher#register()} starts watching, {@link UnmountedWatcher#unregister()} stops it.
     */
    public static final class UnmountedWatcher implements EventListener
    {
        /**
         * Holds the activity weakly, so a finished activity can be collected and the events are
         * then ignored.
         */
        protected UnmountedWatcher(final Activity _activity)
        {
            activityRef = new WeakReference<Activity>(_activity);
        }

        @Override
        public boolean onEvent(Object _sender, String _event)
        {
            // After unregister the watcher ignores events, but it stays registered with Events.
            if (listening == false) { return (false); }
            else if (_event.equals("evP4PStorageMainStorageUnmounted"))
            {
                // main storage unmounted - our world falls apart
                final Activity _activity = activityRef.get();
                if (_activity == null) { return (false); }
                // we will block in this case - cannot change since this is the default!
                final String _status = _activity.getString(R.string.p4pstorageMainStorageUnmountedCannotUseTheApp);
                final String _cancel = _activity.getString(R.string.p4pstorageUnmountedCloseTheApp);
                StorageManager.showUnmountedDialog(_activity, _status, _cancel, null);
            }
            else if (_event.equals("evP4PStoragePrimaryStorageUnmounted"))
            {
                // primary storage unmounted - offer to change the storage
                final Activity _activity = activityRef.get();
                if (_activity == null) { return (false); }
                final String _status = _activity.getString(R.string.p4pstoragePrimaryStorageUnmountedCannotUseTheApp);
                final String _cancel = _activity.getString(R.string.p4pstorageUnmountedCloseTheApp);
                final String _change =
                        _activity.getString(R.string.p4pstorageUnmountedChangeStorage);
                StorageManager.showUnmountedDialog(_activity, _status, _cancel, _change);
            }
            else
                return (listening);
            return (listening);
        }

        public void register()
        {
            // Listening is set before registering so events posted by the checks below are handled
            // at once.
            listening = true;
            Events.register("evP4PStorageMainStorageUnmounted", UnmountedWatcher.this);
            Events.register("evP4PStoragePrimaryStorageUnmounted", UnmountedWatcher.this);
            // act right now
            if (isStorageUsable() == true)
            {
                // The real download manager is created only once, on the primary volume.
                if (DownloadManager.getInstance() instanceof StubDownloadManager)
                {
                    // the download manager is not initialized yet - initialize it on the primary storage
                    final StorageVolume _primary =
                            StorageManager.getInstance().getPrimaryVolume(true);
                    DownloadManager.initFromConfig(App.getInstance().getApplicationContext(), _primary);
                    // App is in watching mode, safely let it update!
                    final AppState _state = App.getInstance().getState();
                    if (_state != null)
                    {
                        Events.post(_state, "evAppInitDone");
                    }
                }
                // Storage is usable again, so any open unmounted dialog is closed.
                if (getCurrentDialog() != null)
                {
                    getCurrentDialog().dismiss();
                }
            }
            else
            {
                // allow static content to display without a storage
                DownloadManager.initFromConfig(App.getInstance().getApplicationContext(), null);
                // App is in watching mode, safely let it update!
                final AppState _state = App.getInstance().getState();
                if (_state != null)
                {
                    Events.post(_state, "evAppInitDone");
                }
            }
        }

        /**
         * Stops reacting to unmount events.
         */
        public void unregister()
        {
            listening = false;
        }

        protected boolean listening;

        protected WeakReference<Activity> activityRef;
    }
}
