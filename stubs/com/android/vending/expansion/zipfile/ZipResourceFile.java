package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;

/**
 * Stand-in for the APK expansion zip library (no registry serves it): reads a zip's directory and
 * opens a stored (uncompressed) entry as an AssetFileDescriptor on the zip file itself, at the
 * entry's data offset and with its length.
 */
public class ZipResourceFile
{
    private final File mFile;
    /** Stored entries by name: data offset and length. */
    private final HashMap<String, long[]> mEntries = new HashMap<String, long[]>();

    public ZipResourceFile(String zipFileName) throws IOException
    {
        mFile = new File(zipFileName);
        try (ZipFile zip = new ZipFile(mFile))
        {
            Enumeration<ZipArchiveEntry> entries = zip.getEntries();
            while (entries.hasMoreElements())
            {
                ZipArchiveEntry entry = entries.nextElement();
                if (entry.getMethod() == ZipEntry.STORED)
                {
                    mEntries.put(entry.getName(), new long[] { entry.getDataOffset(), entry.getSize() });
                }
            }
        }
    }

    /** The entry's bytes, or null when the zip holds no stored entry of that name. */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath)
    {
        long[] entry = mEntries.get(assetPath);
        if (entry == null)
        {
            return null;
        }
        try
        {
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(fd, entry[0], entry[1]);
        }
        catch (FileNotFoundException e)
        {
            return null;
        }
    }
}
