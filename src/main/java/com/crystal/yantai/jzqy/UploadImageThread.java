/*
 * Uploads one file as Base64 text in a SOAP call from its own thread. run reads the whole file
 * into memory and sends it with Ksoap2Utils.doRequest. Any exception, or a ReturnType other than
 * 1, counts as failure. The listener has to be set before start, since run reads it only once, at
 * the end.
 */
package com.crystal.yantai.jzqy;

import android.content.Context;
import android.util.Base64;

import com.crystal.util.Ksoap2Utils;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends one image through UpAttFile with the caller's "SampleLedgerId" and "Source". Exactly one
 * listener method is called, on this thread: success only when ReturnType is "1".
 */
public class UploadImageThread extends Thread {

	public interface UploadImageListener {
		void uploadImageSuccess();

		void uploadImageFail();
	}

	private File mFile;
	private Map<String, String> mParams;
	private UploadImageListener mListener;

	public UploadImageThread(Context context, File file, Map<String, String> params) {
		mFile = file;
		mParams = params;
	}

	public void setUploadImageListener(UploadImageListener listener) {
		mListener = listener;
	}

	@Override
	public void run() {
		boolean success = false;
		try {
			// The buffer is sized from the file length, so the whole file is held in memory. A
			// missing file gives length 0 and then fails when opened.
			byte[] data = new byte[(int) mFile.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(mFile));
			try {
				// readFully throws if the file ends before the buffer is full, so a file that
				// shrank counts as a failure.
				in.readFully(data);
			} finally {
				in.close();
			}

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("strSampleLedgerId", mParams.get("SampleLedgerId"));
			map.put("strSource", mParams.get("Source"));
			map.put("strFileName", mFile.getName());
			map.put("strFileType", "jpg");
			// NO_WRAP keeps the Base64 text on one line with no line breaks inside the element.
			map.put("strFileData", Base64.encodeToString(data, Base64.NO_WRAP));

			String json = Ksoap2Utils.doRequest(Ksoap2Utils.serviceUrl(), "UpAttFile", map);
			JSONObject obj = new JSONObject(json);
			// Stays false after any exception above, so an error always reaches uploadImageFail.
			success = obj.getString("ReturnType").equals("1");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// With no listener set, the outcome is dropped.
		if (mListener != null) {
			if (success) {
				mListener.uploadImageSuccess();
			} else {
				mListener.uploadImageFail();
			}
		}
	}
}
