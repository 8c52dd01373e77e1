/*
 * Builds a PDF on Android for a Unity caller and reports each outcome back to Unity as a message.
 * A headless fragment attached to the current Unity activity holds one PdfDocument, the current
 * page and that page's canvas as shared state. Calls must come in order: create the document;
 * then, for each page, create it, draw images or text on its canvas and end it; finally write the
 * document to a file, which also closes it. Results of writing, opening and permission checks go
 * to the game object and method set beforehand, and no message is sent while either name is empty.
 */
package com.BradaRel.PdfComposer;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PdfComposerPlugin extends Fragment {
	/**
	 * Set by initiateFragment; Unity-side code reaches the plugin through this static reference.
	 */
	public static PdfComposerPlugin instance;
	public static final String PdfComposerPluginTAG = "PdfComposerPluginTag";
	private String msgReceivingGameObjectName = "";
	private String msgReceivingMethodName = "";
	private Context mContext;
	private Activity mActivity;
	private static final int PERMISSION_REQUEST_CODE = 200;
	PdfDocument pdfDocument;
	PdfDocument.PageInfo mypageInfo;
	PdfDocument.Page myPage;
	Canvas canvas;
	/**
	 * Every page uses these fixed sizes, 792 wide by 1120 high in PDF units.
	 */
	int pageHeight = 1120;
	int pagewidth = 792;



	public static void initiateFragment() {

		// The fragment commit is asynchronous, but the context fields below are set directly on
		// the instance, so they are usable as soon as this method returns.
		instance = new PdfComposerPlugin();

		UnityPlayer.currentActivity.
			getFragmentManager().
			beginTransaction().
			add(instance, PdfComposerPluginTAG).
			commit();

		instance.mContext = UnityPlayer.currentActivity;
		instance.mActivity = UnityPlayer.currentActivity;


	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the fragment, and with it the PDF in progress, across recreation of the host
		// activity.
		setRetainInstance(true);



	}

	private String[] getCommaSeparatedList(String aString){

		// For example, "a,b" gives {"a", "b"}; trailing empty pieces are dropped.
		return aString.split(",");

	}

	public void createPdfDocument() {
		pdfDocument = new PdfDocument();
	}

	public void createNewPage() {
		// Every page is given page number 1, and createPdfDocument must already have run or
		// pdfDocument is null.
		mypageInfo = new PdfDocument.PageInfo.Builder(pagewidth, pageHeight, 1).create();
		myPage = pdfDocument.startPage(mypageInfo);
		canvas = myPage.getCanvas();
	}

	public void drawImage(String imagePath, int xCoordinate, int yCoordinate, int width, int height){
		File imgFile = new File(imagePath);
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(),options);
		// decodeFile returns null when the image can't be read
		if (bitmap == null) {
			return;
		}
		// Scales to exactly the given size without keeping the aspect ratio, so a 400x200 image
		// drawn at 100x100 comes out squashed; filtering smooths the result.
		Bitmap bmapScaled = Bitmap.createScaledBitmap(bitmap, width, height, true);


		if (bmapScaled != null) {
			Paint mpaint = new Paint();
			// The coordinates place the image's top-left corner on the page.
			canvas.drawBitmap(bmapScaled, xCoordinate, yCoordinate, mpaint);
		}
	}

	public void drawText(String text, int xCoordinate, int yCoordinate){
		Paint mpaint = new Paint();

		if(canvas != null){

			// The y value is the text baseline, and the text is drawn with default Paint settings.
			canvas.drawText(text,xCoordinate,yCoordinate,mpaint);


		}

	}

	public void endPage(){
		// Adds the started page to the document; after this, createNewPage must run again before
		// anything more can be drawn.
		pdfDocument.finishPage(myPage);
	}


	public String getDocumentDirectoryPath(){
		// Concatenating the File with an empty string turns it into its path string.
		return Environment.getExternalStorageDirectory() + "";
	}


	public void writeDocumentToFile(String directory_path, String targetPdf){

		File myDir = new File(directory_path);
		if (!myDir.exists() || !myDir.isDirectory()) {
			// mkdirs also creates the missing parent folders.
			myDir.mkdirs();
		}
		// Checked a second time because mkdirs can fail and leave no directory.
		if(myDir.exists() && myDir.isDirectory()){
			// For example, "/storage/emulated/0/Docs" and "report.pdf" give
			// "/storage/emulated/0/Docs/report.pdf".
			String fullPdfPath = directory_path + "/" + targetPdf;

			File file = new File(fullPdfPath);
			try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
				pdfDocument.writeTo(fileOutputStream);
				Toast.makeText(mActivity,"PDF file generated successfully.",Toast.LENGTH_SHORT).show();
				sendCallbackMessageToUnity("Pdf Created Successfully");

			} catch (IOException e) {
				e.printStackTrace();
				sendCallbackMessageToUnity("Pdf Not Created");
			}

		} else {
			sendCallbackMessageToUnity("Pdf Not Created");
		}
		// Runs after success and after both failure paths, so createPdfDocument is needed again
		// before any further drawing.
		pdfDocument.close();


	}

	public boolean checkIfFileExist(String pdfFilePath){
		File file = new File(pdfFilePath);
		return file.exists();

	}

	public void openPdfFile(String fullPdfPath){
		File file = new File(fullPdfPath);

		// The authority string must match a FileProvider declared for this package as packageName
		// plus ".fileprovider".
		Uri path = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider",file);

		Intent pdfOpenintent = new Intent(Intent.ACTION_VIEW);
		pdfOpenintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Putting the URI in the clip data as well lets the read and write grant flags apply to
		// the app that receives it.
		pdfOpenintent.setClipData(ClipData.newRawUri("", path));
		pdfOpenintent.setDataAndType(path, "application/pdf");
		pdfOpenintent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			startActivity(pdfOpenintent);
			// Sent as soon as the viewer has been launched, not after the file is actually shown.
			sendCallbackMessageToUnity("Pdf Opened Successfully");
		}
		catch (ActivityNotFoundException e) {
			Toast.makeText(mActivity, "There is no app to load corresponding PDF",Toast.LENGTH_LONG).show();
			sendCallbackMessageToUnity("Pdf Not Opened");
		}
	}


	public void _setUnityGameObjectNameAndMethodName(String gameObjectName, String methodName)
	{
		msgReceivingGameObjectName = gameObjectName;
		msgReceivingMethodName = methodName;
	}

	void sendCallbackMessageToUnity(String GameObjectName, String MethodName, String Message){
		// Without both names set, the message is silently dropped.
		if ( GameObjectName.length() > 0 && MethodName.length() > 0){
			 UnityPlayer.UnitySendMessage(GameObjectName, MethodName, Message);
		}
	}


	public boolean checkFileManagementPermission() {
		// From Android 11 on, only all-files access counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (Environment.isExternalStorageManager()) {
				// R and above permission for managing external storage is granted
				return true;
			} else {
				// R and above permission for managing external storage is not granted
				return false;
			}
		} else {
			// Below Android R, check for the write and read storage permissions
			int writePermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int readPermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);

			// Below Android R, both must be granted; the manage permission exists only from R.
			return writePermission == PackageManager.PERMISSION_GRANTED && readPermission == PackageManager.PERMISSION_GRANTED;
		}
	}

	private void requestPermission() {
		if (checkFileManagementPermission()) {
			sendCallbackMessageToUnity("Permission Granted");
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				// Sends the user to this app's all-files access settings screen; no result is
				// reported back from there, so the caller has to check again later.
				Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
				intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
				mActivity.startActivity(intent);
			} else {
				//below android 11
				requestPermissions(
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.MANAGE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);

			}
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Results for any other request code are ignored.
		if (requestCode == PERMISSION_REQUEST_CODE) {
			if (grantResults.length > 0) {
				// The results come in the order requested: write, then read, then manage.
				boolean StoragePermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
				boolean ReadPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
				// The manage permission, asked below R only, is never granted there.
				if (StoragePermission && ReadPermission) {
					sendCallbackMessageToUnity("Permission Granted");
				} else {
					sendCallbackMessageToUnity("Permission Denied");
				}
			} else {
				sendCallbackMessageToUnity("Permission Denied");
			}
		}
	}

	private void sendCallbackMessageToUnity(String message) {
		// Sends to the names stored by _setUnityGameObjectNameAndMethodName, or to none while they
		// are still empty.
		sendCallbackMessageToUnity(msgReceivingGameObjectName, msgReceivingMethodName, message);
	}

}
