/*
 * Keeps capture samples on external storage in three directories, which are created on first use
 * of the class. It also builds file paths from the current time. A sample is stored as a JPEG file
 * plus a text file with the same base name. saveSample writes both files, and loadSamples pairs
 * them up again from the temp directory. isSampleSetReady checks the temp directory's file count,
 * and clearDirectories empties the temp and result directories.
 */
package com.velnotro.camera.clonecamera.splitcamera;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class ImageStorage
{
	public static final String picturesDirPath;
	public static final String tempDirPath;
	public static final String resultDirPath;

	/**
	 * Runs once, on first use of the class, so the directories exist before any method builds a
	 * path in them. mkdirs is called only for directories that are missing.
	 */
	static
	{
		File root = Environment.getExternalStorageDirectory();
		picturesDirPath = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES) + "/Clone Camera";
		// Temp and result files go under a dot-prefixed folder in the storage root, while saved
		// photos go under the public Pictures directory.
		tempDirPath = root.getAbsolutePath() + "/.camera.clone/temp";
		resultDirPath = root.getAbsolutePath() + "/.camera.clone/result";

		File tmpDirHandle = new File(picturesDirPath);
		if(!tmpDirHandle.exists())
			tmpDirHandle.mkdirs();

		tmpDirHandle = new File(tempDirPath);
		if(!tmpDirHandle.exists())
			tmpDirHandle.mkdirs();

		tmpDirHandle = new File(resultDirPath);
		if(!tmpDirHandle.exists())
			tmpDirHandle.mkdirs();
	}

	/**
	 * Gives "<picturesDirPath>/<current millis>.jpg". Two calls in the same millisecond return the
	 * same path.
	 */
	public static String newPhotoFilePath()
	{
		StringBuilder sb = new StringBuilder(picturesDirPath);
		sb.append("/");
		sb.append(System.currentTimeMillis());
		sb.append(".jpg");
		return sb.toString();
	}

	public static void saveSample(CaptureData captureData)
	{
		try
		{
			// create data file
			FileOutputStream outputStream1 = new FileOutputStream(
					captureData.jpegPath, false);
			// JPEG bytes go to jpegPath; the text goes to textPath and is
			// appended, not overwritten.
			outputStream1.write(captureData.jpegData);
			outputStream1.flush();
			outputStream1.close();

			// create configuration file
			File nfile = new File(captureData.textPath);

			if(!nfile.exists())
				nfile.createNewFile();

			// Because the file is opened in append mode, saving twice to one textPath leaves two
			// records. loadSamples parses only the first one, since it reads just sections 0 and
			// 1.
			FileOutputStream outputStream2 = new FileOutputStream(
					nfile.getAbsolutePath(), true);
			StringBuilder out = new StringBuilder();

			// Sections are the front-camera flag, matrix and original matrix, each ended by "EOL ".
			// For example, true, {0.5, -1.0}, {} gives "1EOL 0.5 -1.0 EOL EOL ".
			out.append(captureData.isFrontCamera ? "1" : "0");
			out.append("EOL ");

			// Each float is written with Float.toString, so 1f becomes "1.0".
			for(float fl : captureData.matrix)
				out.append(fl + " ");
			out.append("EOL ");

			for(float fl : captureData.originalMatrix)
				out.append(fl + " ");
			out.append("EOL ");

			outputStream2.write(out.toString().getBytes());
			outputStream2.flush();
			outputStream2.close();
		}
		catch(Exception e)
		{
			// cannot create file, ignored
		}
	}

	/**
	 * Returns true when the file does not exist. It returns false when delete fails or throws.
	 */
	public static boolean deleteFile(String filename)
	{
		File file = new File(filename);
		boolean deleted = true;

		if(file.exists())
		{
			deleted = false;
			try
			{
				deleted = file.delete();
			}
			catch(Exception e){ }
		}

		return deleted;
	}

	public static String newResultFilePath()
	{
		StringBuilder s = new StringBuilder(resultDirPath);
		s.append("/");
		s.append(System.currentTimeMillis());
		s.append(".jpg");
		return s.toString();
	}

	/**
	 * readLine strips line terminators, so the lines are joined with no separator. Returns null on
	 * any IOException, including a missing file.
	 */
	private static String readTextFile(String filename)
	{
		// Open the file
		File file = new File(filename);
		StringBuilder strBuffer = new StringBuilder();
		BufferedReader reader = null;

		try
		{
			reader = new BufferedReader(new FileReader(file));

			while(true)
			{
				String line = reader.readLine();
				if(line == null)
					break;
				strBuffer.append(line);
			}

			return strBuffer.toString();
		}
		catch(IOException e)
		{
			return null;
		}
		finally
		{
			try
			{
				if(reader != null)
					reader.close();
			}
			catch(IOException e){ }
		}
	}

	/**
	 * The path has no extension, so the caller must add one.
	 */
	public static String newTempFilePath()
	{
		StringBuilder sb = new StringBuilder(tempDirPath);
		sb.append("/");
		sb.append(System.currentTimeMillis());
		return sb.toString();
	}

	/**
	 * Sizes the array from file.length() and fills it with a single read call.
	 */
	private static byte[] readFileBytes(String filename)
	{
		File file = new File(filename);

		// Get the size of the file
		long length = file.length();

		// You cannot create an array using a long type.
		// It needs to be an int type.
		// Before converting to an int type, check
		// to ensure that file is not larger than Integer.MAX_VALUE.
		if(length > Integer.MAX_VALUE)
		{
			try
			{
				throw new IOException("File size >= 2 GB");
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		// Create the byte array to hold the data
		byte[] bytes = new byte[(int) length];

		// Read in the bytes
		InputStream is = null;
		try
		{
			is = new FileInputStream(file);
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}

		try
		{
			is.read(bytes);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		try
		{
			is.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}

		return bytes;
	}

	public static List<CaptureData> loadSamples()
	{
		File photoDir = new File(tempDirPath);
		String[] items = photoDir.list();
		// The capacity is half the entry count because each sample is a .jpg file and a .txt file.
		List<CaptureData> results = new ArrayList<CaptureData>(items.length / 2);

		for(String filename : items)
		{
			filename = tempDirPath + "/" + filename;
			// For ".../123.jpg" this gives ".../123". .txt entries also produce a base name here,
			// but the extension check skips them.
			String baseName = filename.substring(0, filename.length() - 4);

			// only .jpg files start a sample
			if(".jpg".compareToIgnoreCase(filename.substring(filename.length() - 4)) == 0)
			{
				CaptureData sample = null;

				try
				{
					// If the .txt file is missing, confData is null and split throws. The catch
					// then skips this sample.
					String confData = readTextFile(baseName + ".txt");
					byte[] jpegData = readFileBytes(baseName + ".jpg");

					// Only the flag and matrix sections are read back; the original matrix is not
					// restored.
					String[] parsedData = confData.split("EOL");
					// For "1EOL 0.5 -1.0 EOL EOL ", split gives ["1", " 0.5 -1.0 ", " ", " "].
					// Section 1 then becomes the floats 0.5 and -1.0, and section 0 gives
					// isFrontCamera true.
					String[] config = parsedData[1].trim().split(" ");

					float[] matrixConfig = new float[config.length];

					for(int i = 0; i < config.length; i++)
					{
						matrixConfig[i] = Float.parseFloat(config[i].trim());
					}

					sample = new CaptureData();
					sample.isFrontCamera = (Integer.parseInt(parsedData[0].trim()) == 1);
					sample.loadedFromFile = true;
					sample.jpegData = jpegData;
					sample.matrix = matrixConfig;
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				if(sample != null)
					results.add(sample);
			}
		}
		return results;
	}

	public static boolean isSampleSetReady()
	{
		boolean ready = false;
		File photoDir = new File(tempDirPath);
		if(photoDir.exists())
		{
			String[] items = photoDir.list();
			// Ready means an even count from 6 to 14, that is 3 to 7 jpg/txt pairs. For example, 8
			// files are ready, while 5 or 16 are not.
			ready = (items.length > 5 && items.length % 2 == 0 && items.length < 15);
			if(!ready)
				clearDirectories();
		}
		return ready;
	}

	public static void clearDirectories()
	{
		File photoDir = new File(tempDirPath);
		String[] items = photoDir.list();
		String[] results;

		// list returns null when the directory is missing, so a missing directory is skipped.
		// deleteFile results are ignored.
		if(items != null)
		{
			if(items.length > 0){
				for(String filename : items)
					deleteFile(tempDirPath + "/" + filename);
			}
		}

		photoDir = new File(resultDirPath);
		results = photoDir.list();
		
		if(results != null)
		{
			if(results.length > 0){
				for(int i = 0; i < results.length; i++)
					deleteFile(resultDirPath + "/" + results[i]);
			}
		}
	}
}
