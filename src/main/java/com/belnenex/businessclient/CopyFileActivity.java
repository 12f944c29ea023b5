/*
 * Shows the name of the file given in the "saveFile" intent extra with a percentage progress bar,
 * then closes itself. onCreate closes at once if that path does not exist. Otherwise it starts
 * FinishDelayTask, which waits about one second, posts message 3 so the UI thread toasts the
 * Upload path for the file, and then calls finish. All view updates go through messageHandler,
 * whose message code selects which views or toast to refresh.
 */
package com.belnenex.businessclient;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.viewsonic.vcastsender.R;

import java.io.File;

//显示服务器保存文件的进度
public class CopyFileActivity extends Activity {
	private ContextApp app;
	private TextView fileNameView;
	private TextView progressText;
	private ProgressBar progressBar;
	/**
	 * 正在保存文件名
	 */
	private String fileName;
	/**
	 * 进度
	 */
	private int progress;
	/**
	 * 退出标志
	 */
	private boolean finished;
	//是否为文件（而非目录）
	private boolean isFile;

	//更新UI需要在UI线程上进行
	public Handler messageHandler = new Handler() {
		// Each code reads the fileName and progress fields when the message is delivered. Code 1
		// refreshes only the percentage, code 2 also refreshes the name, and codes 3 to 5 show a
		// toast.
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					progressText.setText(progress + "%");
					progressBar.setProgress(progress);
					break;
				case 2:
					fileNameView.setText(fileName);
					progressText.setText(progress + "%");
					progressBar.setProgress(progress);
					break;
				case 3:
					// 显示文件保存路径 /Upload/
					String str = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Upload/" + fileName;
					Toast.makeText(CopyFileActivity.this, str, Toast.LENGTH_SHORT).show();
					break;
				case 4:
					String error =getString(R.string.save_file)+" "+ fileName+" "+getString(R.string.error);
					Toast.makeText(CopyFileActivity.this, error, Toast.LENGTH_SHORT).show();
					break;
				case 5:
					String space=getString(R.string.server_space);
					Toast.makeText(CopyFileActivity.this, space, Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Marks the activity finished before closing it; both the missing-file path in onCreate and
	 * FinishDelayTask end here.
	 */
	public void finish() {
		finished = true;
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.copy);
		app = (ContextApp) getApplication();
		fileNameView = (TextView) findViewById(R.id.textview);
		progressText = (TextView) findViewById(R.id.textpro);
		progressBar = (ProgressBar) findViewById(R.id.progress);

		progressBar.setMax(100);
		// Only the last name component of the given path is kept, for display and for the toasts.
		File f = new File(getIntent().getStringExtra("saveFile"));
		fileName = f.getName();
		if (f.exists())
			fileNameView.setText(fileName);
		else {
			finish();
			return;
		}
		isFile = !f.isDirectory();
		//延迟一段时间后提示保存路径并退出
		new Thread(new FinishDelayTask()).start();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The toast does not consume the key; the default back handling still runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Toast.makeText(this, getString(R.string.interrupt), Toast.LENGTH_SHORT).show();
		}
		return super.onKeyDown(keyCode, event);
	}

	//延迟一段时间以后再退出Activity
	private class FinishDelayTask implements Runnable {
		@Override
		public void run() {
			try {
				// An interrupt only shortens the wait; the toast and finish still follow.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			messageHandler.sendEmptyMessage(3);
			finish();
		}
	}
}
