package com.telmerex.mobile.sdk.files;

import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.core.SdkController;
import com.telmerex.mobile.sdk.core.SdkRequestException;
import com.telmerex.mobile.sdk.core.SdkResult;
import com.telmerex.mobile.sdk.convert.NeonFileMapper;
import com.telmerex.mobile.sdk.types.CredentialConfig;
import com.telmerex.mobile.sdk.credential.Credential;
import com.telmerex.mobile.sdk.credential.CredentialFilter;
import com.telmerex.mobile.sdk.data.CredentialSpec;
import com.telmerex.mobile.sdk.data.CommandResponse;
import com.telmerex.mobile.sdk.store.DataException;
import com.telmerex.mobile.sdk.credential.PluginType;
import com.telmerex.mobile.sdk.data.FileRecord;
import com.telmerex.mobile.sdk.common.ApduBuffer;
import com.telmerex.mobile.sdk.common.ErrorInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The file manager is used to control the state of credentials and perform various operations on them.
 */
public class FileManager {

    /**
     * Guards the files list; the methods that read or change it take it.
     */
    private final Object lock;
    private SdkController reader;
    /**
     * Cache of credentials looked up by equals(). reloadFiles replaces the whole list instead of
     * filling it.
     */
    private ArrayList<Credential> files;

    /**
     * Constructor of the file manager.
     *
     * @param reader SDK controller instance.
     */
    public FileManager(SdkController reader) {
        this.reader = reader;
        files = new ArrayList<>();
        lock = new Object();
    }

    /**
     * Clear the cached file list.
     */
    private void clearFiles() {
        synchronized (lock) {
            files.clear();
        }
    }

    /**
     * Checks if the file is deployed or a remove is requested.
     *
     * @param file credential. @see {@link Credential}
     * @throws FileException if the file is in any other state
     */
    private void requireDeployedOrRemoveRequested(Credential file) throws FileException {
        // A deployed file passes at once. A file whose removal is requested also passes. Any other
        // state throws WRONG_FILE_STATE.
        if (file.getState() == CredentialFilter.deployed) {
            return;
        }

        if (file.getState() != CredentialFilter.request_remove) {

            final ErrorInfo error = ErrorFactory.createError(SdkResult.WRONG_FILE_STATE, "Wrong state " + file.getState());
            throw new FileException(error);
        }
    }

    /**
     * Checks if the file is deployed, being deployed or a remove is requested.
     *
     * @param file credential. @see {@link Credential}
     * @throws FileException if the file is in any other state
     */
    private void requireDeployable(Credential file) throws FileException {
        // Allows one more state than requireDeployedOrRemoveRequested: deploy_in_progress also
        // passes.
        if (file.getState() == CredentialFilter.deployed) {
            return;
        }

        if (file.getState() == CredentialFilter.deploy_in_progress) {
            return;
        }

        if (file.getState() != CredentialFilter.request_remove) {

            final ErrorInfo error = ErrorFactory.createError(SdkResult.WRONG_FILE_STATE, "Wrong state " + file.getState());
            throw new FileException(error);
        }
    }


    /**
     * Looks up the cached instance equal to the given file.
     *
     * @param file credential. @see {@link Credential}
     * @return Cached reference to the file.
     * @throws FileException if the file is not cached
     */
    private Credential findFile(Credential file) throws FileException {
        try {
            // Matching uses Credential.equals, so the caller's instance may differ from the cached
            // one. The cached reference is the one returned.
            int index = files.indexOf(file);

            if (index == -1) {
                final ErrorInfo error = ErrorFactory.createError(SdkResult.FILE_NOT_FOUND, "File not found " + file);

                throw new FileException(error);
            }

            // The index was just found, so this only goes out of range if the list changes in
            // between. That case is reported as GENERAL_ERROR.
            return files.get(index);
        } catch (IndexOutOfBoundsException e) {
            final ErrorInfo error = ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Error", e);
            throw new FileException(error);
        }
    }

    /**
     * Passes every flagged file to the controller, ignoring errors.
     */
    private void refreshFlaggedFiles() {
        // Errors from the controller are swallowed per file, so one failure does not stop the rest
        // from being passed on.
        for (Credential file : files) {

            if (file.isFlagged()) {
                try {
                    reader.suspendCredential(file);
                } catch (SdkRequestException ignored) {
                }

            }
        }
    }

    /**
     * Find a file based on its file definition.
     *
     * @param definition File Definition. @see {@link CredentialSpec}
     * @return credential. @see {@link Credential}
     * @throws FileException if no file matches
     */
    public Credential findByDefinition(CredentialSpec definition) throws FileException {
        synchronized (lock) {
            for (Credential loopFile : files) {

                final CredentialSpec fileDefinition = loopFile.getDefinition();

                // Files without a definition cannot match and are skipped.
                if (fileDefinition == null) {
                    continue;
                }

                if (definition.getType() != fileDefinition.getType()) {
                    continue;
                }

                // Compares identifiers with equals(). A null identifier in the given definition
                // throws NullPointerException.
                if (!definition.getIdentifier().equals(fileDefinition.getIdentifier())) {
                    continue;
                }

                return loopFile;
            }

            // Only reached when no cached file matches both the type and the identifier.
            final ErrorInfo error = ErrorFactory.createError(SdkResult.FILE_NOT_FOUND, "File for file definition identifier " + definition + " not found.");

            throw new FileException(error);
        }
    }

    /**
     * Find a file based on its file name.
     *
     * @param fileName file name. @see {@link CommandResponse}
     * @return credential. @see {@link Credential}
     * @throws FileException if no file matches
     */
    public Credential findByFileName(CommandResponse fileName) throws FileException {
        synchronized (lock) {
            for (Credential loopFile : files) {

                final CommandResponse fileFileName = loopFile.getFileName();

                if (fileFileName == null) {
                    continue;
                }

                if (fileName.getType() != fileFileName.getType()) {
                    continue;
                }

                // Names are compared by byte content, not by array reference.
                if (!Arrays.equals(fileName.getValue(), fileFileName.getValue())) {
                    continue;
                }

                return loopFile;
            }

            final ErrorInfo error = ErrorFactory.createError(SdkResult.FILE_NOT_FOUND, "File for file name " + fileName + " not found.");

            throw new FileException(error);
        }
    }

    /**
     * Find a file based on its file name identifier.
     *
     * @param fileNameKey File Name Identifier. @see {@link ApduBuffer}
     * @return credential. @see {@link Credential}
     * @throws FileException if no file matches or a file with a file name has none
     */
    public Credential findByFileNameKey(ApduBuffer fileNameKey) throws FileException {
        synchronized (lock) {
            for (Credential loopFile : files) {

                // Files without a file name are skipped.
                if (!loopFile.hasFileName()) {
                    continue;
                }

                final CommandResponse fileNameKeyLoop = loopFile.getFileName();

                // A file that reports a file name but returns null ends the whole search with
                // FILE_NOT_FOUND. Later files are not checked.
                if (fileNameKeyLoop == null) {
                    final ErrorInfo error = ErrorFactory.createError(SdkResult.FILE_NOT_FOUND, "File not found");
                    throw new FileException(error);
                }

                if (fileNameKey.getType() != fileNameKeyLoop.getType()) {
                    continue;
                }

                if (!Arrays.equals(fileNameKey.getValue(), fileNameKeyLoop.getValue())) {
                    continue;
                }

                return loopFile;
            }

            final ErrorInfo error = ErrorFactory.createError(SdkResult.FILE_NOT_FOUND, "File for filename " + fileNameKey + " not found.");

            throw new FileException(error);
        }
    }

    /**
     * Discards the cached files.
     */
    public void reset() {
        clearFiles();
    }

    /**
     * Returns a list of files filtered by their state.
     *
     * @param state Credential state. @see {@link CredentialFilter}
     * @return List of mapped files in the given state.
     * @throws FileException if the controller request fails
     */
    public List getFilesByState(CredentialFilter state) throws FileException {
        synchronized (lock) {
            try {
                // Filters the controller's current list rather than the local cache, so the result
                // can differ from getFiles().
                List<Credential> buffer = reader.listCredentialsPage();
                List result = new ArrayList(buffer.size());

                for (Credential loopFile : buffer) {

                    if (loopFile.getState() != state) {
                        continue;
                    }

                    // The result holds mapped files, not Credential instances.
                    result.add(NeonFileMapper.toNeonFile(loopFile));
                }

                return result;
            } catch (SdkRequestException ex) {
                throw new FileException(ex.getError());
            }
        }
    }

    /**
     * Activates the given file.
     *
     * @param file credential. @see {@link Credential}
     * @throws FileException if the file is in a wrong state, not cached or the controller request fails
     */
    public void activateFile(Credential file) throws FileException {
        synchronized (lock) {
            try {
                // The state check runs on the caller's instance before the cached one is looked up.
                requireDeployedOrRemoveRequested(file);

                final Credential refFile = findFile(file);
                // Sets the flag on the cached instance so the change stays in the cache.
                refFile.setActivated(true);

                refreshFlaggedFiles();

                // The controller is only told when it is active. Otherwise only the cached flag
                // changes.
                if (reader.isActive()) {
                    reader.removeCredential(refFile);
                }
            } catch (SdkRequestException ex) {
                throw new FileException(ex.getError());
            }
        }

    }

    /**
     * Set or clear the default file for a given configuration.
     * The configuration selects either the global or the project default.
     *
     * @param file credential. @see {@link Credential}
     * @param configuration Credential configuration. @see {@link CredentialConfig}
     * @param enabled Enable or disable the default state.
     * @throws FileException if the file is in a wrong state or not cached
     */
    public void setDefaultFile(Credential file, CredentialConfig configuration, boolean enabled) throws FileException {
        synchronized (lock) {
            // No lookup is done when enabling. A file that is not cached just clears the defaults
            // of the others.
            requireDeployedOrRemoveRequested(file);

            if (enabled) {
                switch (configuration) {
                    case GLOBAL_DEFAULT:
                        // Keeps at most one global default: the match is set and every other
                        // global default is cleared.
                        for (Credential loopFile : files) {

                            if (loopFile.equals(file)) {
                                loopFile.setGlobalDefault(true);
                            } else if (loopFile.isGlobalDefault()) {
                                loopFile.setGlobalDefault(false);
                            }
                        }

                        break;
                    case PROJECT_DEFAULT:
                        // Project defaults are unique per project. Files in other projects keep
                        // their flag.
                        final long idProject = file.getProjectId();

                        for (Credential loopFile : files) {

                            if (loopFile.equals(file)) {
                                loopFile.setProjectDefault(true);
                            } else if (loopFile.getProjectId() == idProject) {
                                loopFile.setProjectDefault(false);
                            }
                        }

                        break;
                    default:
                        break;
                }
            } else {
                // Clearing needs the cached instance and throws FILE_NOT_FOUND if there is none.
                final Credential refFile = findFile(file);

                switch (configuration) {
                    case GLOBAL_DEFAULT:
                        refFile.setGlobalDefault(false);
                        break;
                    case PROJECT_DEFAULT:
                        refFile.setProjectDefault(false);
                        break;
                    default:
                        break;
                }
            }

            refreshFlaggedFiles();
        }
    }

    /**
     * Deactivates the given file.
     *
     * @param file credential. @see {@link Credential}
     * @param state when false, the file must be deployed, being deployed or requested for removal
     * @throws FileException if the file is in a wrong state, not cached or the controller request fails
     */
    public void setFileActive(Credential file, boolean state) throws FileException {
        synchronized (lock) {
            try {
                // The state is checked only when state is false. With true, any state passes, yet
                // the file is still deactivated.
                if (!state) {
                    requireDeployable(file);
                }

                final Credential refFile = findFile(file);
                refFile.setActivated(false);

                refreshFlaggedFiles();

                if (reader.isActive()) {
                    reader.removeCredential(refFile);
                }
            } catch (SdkRequestException ex) {
                throw new FileException(ex.getError());
            }
        }
    }

    /**
     * Adds the provided file or updates the cached one.
     * Only files targeting plugin PL1 are accepted; removed files are dropped from the cache.
     *
     * @param file file record. @see {@link FileRecord}
     * @throws FileException if the file is invalid or a request fails
     */
    public void addFile(FileRecord file) throws FileException {
        synchronized (lock) {
            try {
                // Builds the credential before any check, so a bad record throws DataException,
                // which is wrapped below.
                final Credential refNewFile = Credential.fromRecord(file);

                // Every target plugin other than PL1 is rejected before the cache changes.
                if (refNewFile.getTargetPlugin() != PluginType.PL1) {
                    final ErrorInfo error = ErrorFactory.createError(SdkResult.WRONG_PARAMETER, "Invalid Target Plugin " + refNewFile.getTargetPlugin());
                    throw new FileException(error);
                }

                boolean resurrect;
                Credential refFile;

                // A new file is passed to deleteCredential and added to the cache. A known file is
                // merged into its cached instance below.
                if (!files.contains(refNewFile)) {
                    resurrect = false;
                    reader.deleteCredential(refNewFile);
                    files.add(refNewFile);
                    refFile = refNewFile;
                } else {
                    resurrect = true;
                    refFile = findFile(refNewFile);
                }

                if (resurrect) {
                    refFile.update(refNewFile);
                } else {
                    refFile.setAdded(true);
                }

                switch (refFile.getState()) {
                    case deployed:

                        if (refFile.isRedeployPending()) {
                            refFile.setRedeployPending(false);
                        }

                        break;
                    case removed:
                        if (refFile.supportsAppIdMode()) {
                            reader.setEnabled(refFile, true);
                        }

                        reader.activateCredential(refFile);

                        // Removes the cached entry equal to the new file, so a removed file does
                        // not stay cached.
                        final int index = files.indexOf(refNewFile);

                        files.remove(index);

                        break;
                    case remove_in_progress:
                        reader.verifyCredential(refFile);

                        if (refFile.supportsAppIdMode()) {
                            reader.setEnabled(refFile, true);
                        }

                        break;
                    default:
                        break;
                }

                // For a removed file, deleteCredential is skipped, but markPending below still
                // runs if changes are pending.
                if (refFile.getState() != CredentialFilter.removed) {
                    if (refFile.hasPendingChanges()) {
                        reader.deleteCredential(refFile);
                    }
                }

                if (refFile.hasPendingChanges()) {
                    reader.markPending(refFile);
                }

            } catch (DataException | SdkRequestException ex) {
                throw new FileException(ex.getError());
            }
        }
    }

    /**
     * Returns a copy of the locally cached file list.
     *
     * @return List of files.
     */
    public List getFiles() {
        synchronized (lock) {
            return new ArrayList(files);
        }
    }

    /**
     * Method used to obtain the list of active files without a pending redeployment.
     *
     * @return List of active files.
     */
    public List getActiveFiles() throws FileException {
        synchronized (lock) {
            final ArrayList fileList = new ArrayList(files.size());

            for (Credential file : files) {
                // Both inactive files and files waiting for redeployment are left out.
                if (!file.isActive()) {
                    continue;
                }

                if (file.isRedeployPending()) {
                    continue;
                }

                fileList.add(file);
            }

            return fileList;
        }
    }

    /**
     * Returns file information for every locally cached file.
     *
     * @return List of file information.
     * @throws FileException if a file cannot be converted
     */
    public List getFileInfos() throws FileException {
        synchronized (lock) {
            final ArrayList fileInfos = new ArrayList(files.size());

            try {
                for (Credential file : files) {
                    // One file that cannot be converted fails the whole call. No partial list is
                    // returned.
                    fileInfos.add(Credential.toFileInfo(file));
                }
            } catch (DataException dex) {
                throw new FileException(dex.getError());
            }

            return fileInfos;
        }
    }

    /**
     * Marks the given file for redeployment and passes it to the controller.
     *
     * @param file credential. @see {@link Credential}
     * @throws FileException if the file is not cached or the controller request fails
     */
    public void enableFile(Credential file) throws FileException {
        synchronized (lock) {
            try {
                final Credential refFile = findFile(file);
                // Marks the cached instance. addFile clears this flag once the file reports deployed.
                refFile.setRedeployPending(true);

                reader.deleteCredential(refFile);

            } catch (SdkRequestException ex) {
                throw new FileException(ex.getError());
            }
        }
    }

    /**
     * Resets the runtime state of the given file.
     *
     * @param file credential. @see {@link Credential}
     */
    public void resetFileState(Credential file) throws FileException {
        // Acts on the given instance directly. Unlike the other methods, there is no cache lookup
        // here.
        file.resetState();
    }

    /**
     * Load the list of files from the controller.
     *
     * @throws FileException if the controller request fails
     */
    public void reloadFiles() throws FileException {
        try {
            // Replaces the list reference under the lock, so no locked method sees the swap midway.
            synchronized (lock) {
                files = reader.listFiles();
            }
        } catch (SdkRequestException ex) {
            throw new FileException(ex.getError());
        }
    }

}
