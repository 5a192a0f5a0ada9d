/*
 * Describes one ROM file for the game browser. It holds the path, a title and a region taken from
 * the first parenthesised letters-only token in the file name, and a CRC-32 of the file contents
 * stored XORed with a fixed constant. Items travel through a Parcel as path plus stored crc. The
 * Parcel constructor applies one XOR before the three-argument constructor applies it again, so
 * the stored value survives the round trip unchanged.
 */
package com.ixbedex.jnes;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class GameBrowseItem implements Parcelable
{
    /**
     * Matches the first parenthesised run of letters, e.g. "(U)" or "(EU)"; a token with digits or
     * spaces, such as "(Rev 1)", does not match.
     */
    private static final Pattern regionPattern = Pattern.compile("\\(([a-zA-Z]+)\\)", Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
    
    public String path;
    public String title;
    public Region region;
    public Bitmap thumbnail;
    public long crc;
    
    public static final Parcelable.Creator CREATOR = new GameBrowseItemCreator();
    
    public GameBrowseItem(Parcel in)
    {
        this(in.readString(), in.readLong() ^ 0xaf4b3276L);
    }
    
    /**
     * Reads the whole file into memory to compute its CRC-32. If the file cannot be opened or
     * read, crc keeps the value set by this(path, 0), which is 0 XOR the constant.
     */
    public GameBrowseItem(String path)
    {
        this(path, 0);
        
        try 
        {
            File file = new File(path);
            InputStream input;
            input = new FileInputStream(file);
            byte[] buffer = new byte[(int)file.length()];
            input.read(buffer);
            input.close();
            
            CRC32 crc32 = new CRC32();
            crc32.update(buffer);
            
            this.crc = crc32.getValue() ^ 0xaf4b3276L;
        } 
        catch (FileNotFoundException e) { }
        catch (IOException e) { }
    }
    
    /**
     * Throws InvalidParameterException when the file name has no dot, so any name passed here
     * needs an extension.
     */
    public GameBrowseItem(String path, long crc)
    {
        int lastDot;
        File file = new File(path);
        String filename = file.getName();

        lastDot = filename.lastIndexOf(".");
        if (lastDot < 0) 
        {
            throw new InvalidParameterException();
        }
        
        // filename without extension
        this.path = path;
        title = filename.substring(0,  lastDot);
        region = Region.Unknown;
        this.crc = crc ^ 0xaf4b3276L;
                
        // if original filename included (...) tokens, extract them
        Matcher matcher = regionPattern.matcher(title);
        if (matcher.find())
        {
            String tokenBody = matcher.group(1);
            // The title is cut at the token, keeping the text before it, e.g. "Game (U) [!]"
            // becomes "Game " with region US. Tokens other than U, J and EU still trim the title
            // but leave the region Unknown.
            title = title.substring(0, matcher.start());
            
            if (tokenBody.equalsIgnoreCase("U"))
            {
                region = Region.US;
            }
            else if (tokenBody.equalsIgnoreCase("J"))
            {
                region = Region.JAP;
            }
            else if (tokenBody.equalsIgnoreCase("EU"))
            {
                region = Region.EUR;
            }
        }        
    }
    
    /**
     * Does the same trimming as the constructor without building an item, e.g. "/roms/Game
     * (J).nes" gives "Game ". A path with no slash also works, since lastIndexOf returns -1 and
     * the cut starts at 0.
     */
    public static String getTitleFromPath(String path)
    {
        String title;
                
        title = path.substring(path.lastIndexOf("/") + 1);
        title = title.substring(0, title.lastIndexOf("."));

        Matcher matcher = regionPattern.matcher(title);
        if (matcher.find())
        {
            title = title.substring(0, matcher.start());
        }
        
        return title;
    }

    @Override
    public int describeContents() 
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) 
    {
        out.writeString(path);
        out.writeLong(crc);
    }
}
