package com.telmerex.mobile.sdk.storage3;

import android.content.Context;

import com.telmerex.mobile.sdk.alias.CodecUtil;
import com.telmerex.mobile.sdk.apdu.ApduBuffer;
import com.telmerex.mobile.sdk.common.EncodingException;
import com.telmerex.mobile.sdk.storage.FolderException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementation of FileStore using the Android File-API.
 */
public class FileSystemStore implements FileStore {

    /**
     * Location of files in filesystem
     */
    private String folderPath;

    /**
     * Requires a Context with a files directory; the store lives under it, e.g. folder "cards"
     * gives "<filesDir>/cards". Other methods assume this ran first, since folderPath stays null
     * until then.
     */
    @Override
    public void initialize(String folder, Context context) throws FileStorageException {
        this.folderPath = context.getFilesDir() + "/" + folder;
        ensureFolder(this.folderPath);
    }

    @Override
    public List listFiles() throws FileStorageException {
        String[] fileList;
        // listFolderEntries throws instead of returning null for a missing folder, so null here
        // only comes from File.list failing on an existing directory; that case yields an empty
        // list.
        fileList = listFolderEntries(folderPath);
        if (fileList == null) {
            return new ArrayList(0);
        }

        List result = new ArrayList(fileList.length);
        for (String fileName : fileList) {
            result.add(fileName);
        }
        return result;
    }

    /**
     * Check if a folder exists on file system. Either the folder exists or it can be created.
     *
     * @param folder file path
     * @throws FileStorageException when an error was occurred while creating unexisting folder
     */
    private void ensureFolder(String folder) throws FileStorageException {
        File folderFile = new File(folder);
        // mkdirs creates missing parents too; a false result is reported only when the folder
        // still does not exist.
        if (!folderFile.exists()) {
            if (!folderFile.mkdirs()) {
                throw new FileStorageException("Error while creating folder on filesystem");
            }
        }
        // Covers the case where the path already exists as a plain file, which exists() alone
        // would accept.
        if (!folderFile.isDirectory()) {
            throw new FileStorageException("Folder name already taken by a file");
        }
    }

    /**
     * Delete a file on a file system from a folder.
     *
     * @param folder file path
     * @param fileName name of the file to delete
     * @throws FileStorageException
     */
    private void deleteFileAt(String folder, String fileName) throws FileStorageException {
        try {
            String filePath = folder + "/" + fileName;
            File file = new File(filePath);
            if (!file.exists()) {
                throw new FileStorageException("File not found");
            }
            if (file.isDirectory()) {
                throw new FileStorageException("File is a directory");
            }
            // The boolean result of delete is ignored, so a failed delete is not reported to the
            // caller.
            file.delete();
        } catch (NullPointerException e) {
            throw new FileStorageException(e);
        }
    }

    /**
     * Read the content of a file from a file system as byte array.
     *
     * @param folder file path
     * @param fileName name of the file to read
     * @return the content of the file as byte array
     * @throws FileStorageException
     */
    private byte[] readFileBytes(String folder, String fileName) throws FileStorageException {
        String filePath = folder + "/" + fileName;
        FileInputStream is = null;
        try {
            try {
                int i = 0;
                byte[] b = new byte[0];
                try {
                    is = new FileInputStream(filePath);
                    // The buffer is sized from available(), and a single read fills it; the copy
                    // below trims it to the bytes actually read.
                    b = new byte[is.available()];
                    i = is.read(b, 0, b.length);
                } catch (FileNotFoundException e) {
                    throw new FileStorageException("Unable to open file on filesystem", e);
                } catch (IOException e) {
                    throw new FileStorageException("Unable to read file on filesystem", e);
                }
                // If read returns -1 for an empty file, copyOf gets a negative length and throws.
                return Arrays.copyOf(b, i);
            } finally {
                // The stream is closed on every path, and a failed close surfaces as the outer
                // "Unable to close" error.
                if (is != null) {
                    is.close();
                }
            }
        } catch (IOException e) {
            throw new FileStorageException("Unable to close file on filesystem", e);
        }
    }

    /**
     * List the names of the files of a folder in a file system.
     *
     * @param folder file path
     * @return a list of the file names
     * @throws FileStorageException
     */
    private String[] listFolderEntries(String folder) throws FileStorageException {
        try {
            File folderFile = new File(folder);
            if (folderFile.isDirectory()) {
                return folderFile.list();
            } else {
                // Thrown inside the try so the catch below rewraps it, together with any other
                // exception, as FileStorageException.
                throw new FolderException("Unable to inventory folder");
            }
        } catch (Exception e) {
            throw new FileStorageException(e);
        }
    }

    @Override
    public void deleteFile(ApduBuffer file) throws FileStorageException {
        try {
            // The raw APDU bytes are encoded into a string that is used as the on-disk file name;
            // readFile uses the same encoding, so both map an id to the same file.
            String fileName = CodecUtil.encodeToString(file.getBytes());
            deleteFileAt(this.folderPath, fileName);
        } catch (EncodingException e) {
            throw new FileStorageException(e);
        }
    }

    @Override
    public byte[] readFile(ApduBuffer file) throws FileStorageException {
        try {
            String filePath = CodecUtil.encodeToString(file.getBytes());
            return readFileBytes(this.folderPath, filePath);
        } catch (EncodingException e) {
            throw new FileStorageException(e);
        }
    }

}
