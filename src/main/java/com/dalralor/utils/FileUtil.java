/*
 * File helpers for the game's resource folder and package file, MD5 digests, zip extraction, XML
 * checks, assets, free space and APK install. Paths come from getResourceDir, which uses external
 * storage when mounted and the download cache directory otherwise, and creates the folder if
 * needed. getPkgFd keeps one open stream to the package file in a static field and hands out its
 * descriptor. The digest and unzip helpers report progress through ProgressListener.
 */
package com.dalralor.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import com.dalralor.mhsj.GameInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FileUtil
{
	/**
	 * Shared by every getPkgFd call and not closed here, so the returned descriptor stays valid
	 * while this stream stays open.
	 */
	private static FileInputStream mPkgStream = null;

	private final static char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public static boolean isSDCardMounted()
	{
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static String callGetResourceDir()
	{
		return getResourceDir() + "/";
	}

	public static String getResourceDir()
	{
		String packName = GameInfo.getPackageName();
		File resDir;

		if (FileUtil.isSDCardMounted())
			resDir = new File(Environment.getExternalStorageDirectory()
					+ "/Android/data/" + packName + "/files");
		else

			resDir = new File(Environment.getDownloadCacheDirectory()
					+ "/Android/data/" + packName + "/files");

		// The mkdirs result is not checked, so the path is returned even if the folder could not
		// be made.
		if (!resDir.exists())
		{
			resDir.mkdirs();
		}

		return resDir.getAbsolutePath();

	}

	public static String getPkgPath()
	{
		return getResourceDir() + "/" + "mhsj.mpkg";
	}

	public static FileDescriptor getPkgFd()
	{
		FileDescriptor fd = null;

		try
		{
			// Opened only once; a missing file returns null and leaves the field null, so the next
			// call tries again, while a failure in getFD drops the cached stream.
			if (mPkgStream == null)
				mPkgStream = new FileInputStream(getPkgPath());
			fd = mPkgStream.getFD();
		} catch (FileNotFoundException e)
		{

		} catch (IOException e)
		{
			mPkgStream = null;

		}

		return fd;
	}

	public static String toHexString(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++)
		{
			// High nibble first, in lowercase: byte 0xA5 (-91 as a Java byte) gives (0xA5 & 0xf0)
			// >>> 4 = 10, which is 'a', and 0xA5 & 0x0f = 5, which is '5', so "a5".
			sb.append(HEX_DIGITS[(bytes[i] & 0xf0) >>> 4]);
			sb.append(HEX_DIGITS[bytes[i] & 0x0f]);
		}
		return sb.toString();
	}

	public interface ProgressListener
	{
		void onProgressUpdate(long uiProgress, long uiTotal);
	}

	public static String md5DigestOf(String strFilePath, ProgressListener listener)
	{
		try
		{
			long lFileSize = 0;
			// The file length is read only when a listener will use it as the total.
			if(listener != null)
			{
				File file = new File(strFilePath);
				lFileSize = file.length();
			}
			// 128K的数据缓冲
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(
					strFilePath), 131072);
			byte[] bytes = new byte[65536];
			int liRead = 0;
			MessageDigest md5 = MessageDigest.getInstance("MD5");

			long lRead = 0;
			try
			{
				// Progress is reported after each chunk of up to 64 KB, with the running byte
				// count; any failure returns an empty string instead of a digest.
				while ((liRead = in.read(bytes)) > 0)
				{
					md5.update(bytes, 0, liRead);
					lRead += liRead;
					if(listener != null)
						listener.onProgressUpdate(lRead, lFileSize);
				}
			} finally
			{
				in.close();
			}
			in = null;
			return toHexString(md5.digest());

		} catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return "";

	}

	public static boolean unzipStreamTo(InputStream is, String strUnZipTo, ProgressListener listener)
	{
		// 解压文件的缓冲区大小
		byte b[] = new byte[65536<<1];

		try
		{
			ZipInputStream zins = new ZipInputStream(is);

			ZipEntry ze = zins.getNextEntry();
			while (ze != null)
			{
				String name = ze.getName();

				File f = new File(strUnZipTo + File.separator + name);
				// Entries whose canonical path falls outside strUnZipTo, such as names containing
				// ../, are skipped and not written.
				if (!isInsideDir(new File(strUnZipTo + File.separator), f))
				{
					ze = zins.getNextEntry();
					continue;
				}
				if (!ze.isDirectory())
				{
					int uiBufSize = 65536<<1; 
					// Entries over 4 MB get a 1 MB output buffer; a size the zip does not record
					// is -1 and keeps the 128 KB default.
					if(ze.getSize() > 4194304)
						uiBufSize = 1048576; 
					// A zip need not hold an entry for each folder.
					f.getParentFile().mkdirs();
					BufferedOutputStream out = new BufferedOutputStream(	new FileOutputStream(	f), uiBufSize);
					int count = 0;
					
					long lCurReadPos = 0;
					// Progress counts bytes of the current entry only and restarts at zero for
					// each entry; the total is -1 when the size is unrecorded.
					long lTotalLen  = ze.getSize();
					try
					{
						while ((count = zins.read(b)) != -1)
						{
							out.write(b, 0, count);
							lCurReadPos += count;
							if(listener != null)
								listener.onProgressUpdate(lCurReadPos, lTotalLen);
						}
					} finally
					{
						out.close();
					}
					out = null;
				} else
				{
					f.mkdirs();
					f = null;
				}
				ze = zins.getNextEntry();
			}
			zins.close();
			zins = null;
			ze = null;
			return true;
		} catch (IOException e)
		{
			e.printStackTrace();
			// An I/O error stops extraction midway, and any files already written stay in place.
			return false;
		}
	}

	private static boolean isInsideDir(File dir, File f) throws IOException
	{
		String base = dir.getCanonicalPath();
		String path = f.getCanonicalPath();
		// Adding the separator keeps /data/ab from counting as inside /data/a; the folder itself
		// also counts as inside.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	public static void installApk(String strApkPath)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(strApkPath)),
				"application/vnd.android.package-archive");
		// The installer is launched from GameInfo's current activity, and the APK's MIME type lets
		// the system package installer handle the file.
		GameInfo.getCurrentActivity().startActivity(intent);
		
	}

	public static void deleteFile(String strFilePath)
	{
		File f = new File(strFilePath);
		f.delete();
	}

	
	public static boolean checkXmlIsValid(String filePath)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 禁止DTD和外部实体
			try
			{
				// Forbids any DOCTYPE; if the parser lacks this feature, entity references are
				// left unexpanded instead.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e)
			{
				factory.setExpandEntityReferences(false);
			}
			DocumentBuilder builder = factory.newDocumentBuilder();

			Document dom = builder.parse(new File(filePath));
			Element root = dom.getDocumentElement();

			builder.reset();
			// Valid means the file parses, has at least one item element at any depth under the
			// root, and each item has exactly seven attributes.
			NodeList items = root.getElementsByTagName("item");

			if (items.getLength() == 0)
			{
				return false;
			}

			for (int i = 0; i < items.getLength(); i++)
			{
				if (items.item(i).getAttributes().getLength() != 7)
				{
					return false;
				}
			}

			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	public static boolean isAssetsFileExist(AssetManager assetManager, String filePath)
	{
		try
		{
			InputStream is = assetManager.open(filePath);
			if (is != null)
			{
				is.close();
				return true;
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public static long getSdcardFreeSpace()
	{
		File sdcardDir = Environment.getExternalStorageDirectory();
		StatFs sf = new StatFs(sdcardDir.getPath());
		long blockSize = sf.getBlockSize();
		long availCount = sf.getAvailableBlocks();
		// The result is in whole MB: 4096-byte blocks times 1,000,000 free blocks is 4,096,000,000
		// bytes, which divides down to 3906.
		return availCount * blockSize / 1024 / 1024;
	}
	
	public static Drawable getDrawableFromAsset(
			Context context, String strFileName)
	{
		Drawable drawable = null;
		AssetManager assets = context.getAssets();
		try
		{
			InputStream is = assets.open(strFileName);
			drawable = BitmapDrawable.createFromStream(is, strFileName);
			is.close();
			
		} catch (IOException e)
		{
		} 
		return drawable;
		
		
	}
	
	public static boolean isFileExist(String strPath)
	{
		File file = new File(strPath);
		return file.exists();
	}
	
	
}
