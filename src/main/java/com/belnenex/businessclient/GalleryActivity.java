/*
 * Lets the user swipe through image files related to the selected file and tells the connected
 * server which one to open. ImageAdapter builds the list once, in one of two ways. It either takes
 * MainActivity.selectedFiles or keeps every file in the selected file's folder whose MIME type
 * contains "image". It decodes each page, preferring a cached 1080p copy. Selecting an item
 * records its neighbours' paths and posts message 3. The handler then writes an Openfile command
 * with the current, previous and next paths to the app's shared socket.
 */
package com.belnenex.businessclient;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.viewsonic.vcastsender.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * 浏览文件夹图片
 */
public class GalleryActivity extends Activity implements OnItemSelectedListener {
 
	private ImageScaler bitmapLoader;
	private WeakReference<Bitmap> lastBitmap;
	private MyGallery gallery;
	private ImageAdapter adapter;
 
	private int selectedPosition;
	private String previousPath, nextPath;
	private ContextApp app;
 
	//是否第一次选中，第一次立即发送，否则延迟发送，避免gallery滑动卡顿时执行两次
	private boolean firstSelection = true;
 
	/**
	 * Writes the command line, then "Open" followed by the encoded path, its MIME type and the
	 * encoded previous and next paths separated by spaces, ended by a blank line. With no socket
	 * nothing is sent, and a write error is only printed.
	 */
	private void openFile(File f) {
 
		Socket s = app.getSocket();
		if (s != null) {
			try {
				String cwd = f.getAbsolutePath();
				String outString = 
					"Openfile" + "\r\n" + 
					"Open " + 
					FilePathEncoder.encode(cwd) + " " + 
					MimeTypes.getMimeType(cwd) + " " + 
					FilePathEncoder.encode(this.previousPath) + " " + 
					FilePathEncoder.encode(this.nextPath) + "\r\n" + 
					"\r\n";
				
				s.getOutputStream().write(outString.getBytes());
				s.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		app = (ContextApp) getApplication();
		if (app.getSelectedFile() == null) {
			finish();
		}
		bitmapLoader = ImageScaler.getInstance();
		gallery = (MyGallery) findViewById(R.id.mg_gallery);
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);
 
		adapter = new ImageAdapter(this);
		gallery.setAdapter(adapter);
		gallery.setOnItemSelectedListener(this);
		File selectItem = app.getSelectedFile();
		// indexOf falls back to 0, so a file missing from the list opens the gallery at its first
		// image.
		gallery.setSelection(adapter.indexOf(selectItem));
	}
 
	//滑动gallery的时候走这个
	public void onItemSelected(AdapterView<?> arg0, View arg1, int selection, long id) {
		
		// For a list of three images, selecting position 2 gives item 1 as the previous path and
		// an empty next path; position 0 gives an empty previous path.
		if (selection > 0) {
			this.previousPath = ((File) adapter.getItem(selection - 1)).getAbsolutePath();
		} else {
			this.previousPath = "";
		}
		this.nextPath = (selection < adapter.files.size() - 1) ? ((File) adapter.getItem(selection + 1))
				.getAbsolutePath() : "";
		
		this.selectedPosition = selection;
		if (firstSelection) {
			firstSelection = false;
			// Later selections replace any pending message 3 and wait 550 ms, so during a fast
			// swipe only the last item settled on is sent.
			handler.sendEmptyMessage(3);
		} else {
			//当快速连续选择，只发最后一次选中文件
			handler.removeMessages(3);
			handler.sendEmptyMessageDelayed(3, 550);
		}
	}
 
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
 
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 3:
					// Uses selectedPosition as it is when the message is handled, not when it was
					// posted.
					File f = (File) adapter.getItem(selectedPosition);
					openFile(f);
					break;
	 
				default:
					break;
			}
		}
	};
 
	private class ImageAdapter extends BaseAdapter {
		private List<File> files;
		private String storageRoot;
		private Context c;
 
		public ImageAdapter(Context c) {
			this.c = c;
			files = new ArrayList<File>();
			storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
			File selectedFile = app.getSelectedFile();
			if (selectedFile != null) {
				// In date order the given list is taken over without the MIME filter; otherwise
				// the folder is scanned in listFiles order.
				if (MainActivity.sortByDate) {
					files.addAll(MainActivity.selectedFiles);
				}else{
					File parent = selectedFile.getParentFile();
					for (File f : parent.listFiles()) {
						String mime = MimeTypes.getMimeType(f.getAbsolutePath());
						if (mime.contains("image")) {
							files.add(f);
						}
					}
				}
			}
		}

		public int indexOf(File f) {
			if (f != null) {
				for (int i = 0; i < this.files.size(); i++) {
					if (f.equals(this.files.get(i))) {
						return i;
					}
				}
			}
			return 0;
		}
		
		@Override
		public int getCount() {
			return files == null ? 0 : files.size();
		}
 
		@Override
		public Object getItem(int position) {
			return files.get(position);
		}
 
		@Override
		public long getItemId(int position) {
			return position;
		}
 
		public View getView(int position, View convertView, ViewGroup parent) {
			File f = files.get(position);
 
			ZoomImageView zi;
			// Clears the gallery's zoom flag each time a page is built.
			gallery.imageZoomed=false;
			// The cache name is the path relative to the storage root with each slash turned into
			// $. For example, root /sdcard and /sdcard/DCIM/a.jpg give
			// /sdcard/.esharecache/1080p/$DCIM$a.jpg.
			File cacheFile = new File(storageRoot + "/.esharecache/1080p/" + 
					f.getAbsolutePath().replace(storageRoot, "").replace("/", "$"));
			if (cacheFile.exists()) {
				f = cacheFile;			
			}
			Bitmap bmp = bitmapLoader.decodeFile(f.getAbsolutePath());
			lastBitmap = new WeakReference<Bitmap>(bmp);
			if (convertView == null) {
				zi = new ZoomImageView(c);
				// The view is its own tag, so a recycled convertView is cast back and reused with
				// the new bitmap.
				zi.setTag(zi);
				Gallery.LayoutParams imageParams = new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
 
				zi.setLayoutParams(imageParams);
			} else {
				zi = (ZoomImageView) convertView.getTag();
			}
 
			zi.setImageBitmap(lastBitmap.get());
			return zi;
			
		}
	}
}
