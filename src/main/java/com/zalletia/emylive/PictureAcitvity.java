package com.zalletia.emylive;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.belnenex.util.BelneNexLogger;
import com.belnenex.businessclient.ContextApp;
import com.belnenex.businessclient.StoragePaths;
import com.belnenex.businessclient.FilePathEncoder;
import com.viewsonic.vcastsender.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a captured photo and rewrites its file to match the camera and orientation. On confirm, it
 * sends the file over the shared app socket.
 */
public class PictureAcitvity extends Activity {
    private ImageButton yesButton;
    private ImageButton noButton;
    private File tempFile;
    private ContextApp app;
    private ImageView imageView = null;
    private Bitmap rotatedBitmap;
    private Bitmap bitmap;
    private String path;
    private int orientation=0;
    private void sendAuth(int deviceid,String devicename) {
		Socket s = app.getSocket();
		if(s!=null){
			String msg = "auth\r\n"+Environment.getExternalStorageDirectory().getAbsolutePath()+" "+deviceid+" "+devicename+"\r\n\r\n";
			try {
				s.getOutputStream().write(msg.getBytes());
				app.getSocket().getOutputStream().flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    /**
     * Sends the path, storage path, selected index and names as one payload, split into numbered
     * OpenImages chunks of up to 1024 chars.
     */
    private void sendOpenImages(String path,List<String>imagenames,int selected){
    	Socket s = app.getSocket();
    	if(s==null){
    		return;
    	}
    	try{
    		String data = FilePathEncoder.encode(path)+"\r\n"+FilePathEncoder.encode(StoragePaths.externalStoragePath)+"\r\n"+selected+"\r\n";
    		data+=FilePathEncoder.encode(imagenames.toString())+"\r\n\r\n";
    		BelneNexLogger.info("传输数据大小："+data.length()+" - "+data.getBytes().length);
    		int MAX_SIZE = 1024;
        	// A 2500-char payload gives 3 chunks covering 0-1023, 1024-2047 and 2048-2499. A
        	// length that is an exact multiple of 1024 leaves the last chunk empty.
        	int number = data.length() / MAX_SIZE + 1;
        	for(int i = 0; i<number;i++){
				if (i==number-1) {
					int m = i*MAX_SIZE;
					// The final chunk gets no extra terminator because the payload already ends
					// with a blank line. Every earlier chunk gets one.
					String msg ="OpenImages\r\n"+i+"\r\n"+number+"\r\n"+data.substring(m, data.length()) ;
					BelneNexLogger.debug(m+" -----> "+data.length());
					// The limit counts chars; the bytes written depend on the default charset.
					s.getOutputStream().write(msg.getBytes());
					s.getOutputStream().flush();					
				}else {
					int m = i*MAX_SIZE;
					String msg ="OpenImages\r\n"+i+"\r\n"+number+"\r\n"+data.substring(m, m+MAX_SIZE) +"\r\n\r\n";
					BelneNexLogger.debug(m+" -----> "+(m+MAX_SIZE-1));
					s.getOutputStream().write(msg.getBytes());
					s.getOutputStream().flush();
				}
			}
			
    	}catch(IOException e){
    		e.printStackTrace();
    	}
    }
    public Bitmap mirror(Bitmap b){
		Matrix m = new Matrix();
		m.postScale(-1, 1);   //镜像水平翻转
		Bitmap trueimage = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
		return trueimage;
	}
    public Bitmap rotate(Bitmap b,float degrees){
    	Matrix m = new Matrix();
    	m.postRotate(degrees); 
    	Bitmap trueimage = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
		return trueimage;
    }
    public void saveBytes(byte[] b,String path) throws IOException {
        FileOutputStream fos = new FileOutputStream(new File(path));
        try {
            fos.write(b);
            fos.flush();
        } finally {
            fos.close();
        }
    }
    
    public byte[] toJpegBytes(Bitmap b){
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		return baos.toByteArray();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.picture);
        app = (ContextApp)getApplication();
        Intent intent = getIntent();
        path = intent.getStringExtra("name");
        int cameraId = intent.getIntExtra("id", 0);
        orientation = intent.getIntExtra("orientation", 0);
        BitmapFactory bmpFactory = new BitmapFactory();
        // The preview always shows bitmap, mirrored when cameraId is nonzero. The orientation
        // branches below change only what is written back to path.
        Bitmap decoded = bmpFactory.decodeFile(path);
        bitmap = decoded;
        if (cameraId!=0) {
        	//前置镜像翻转
			bitmap = mirror(bitmap);
		}
        // Orientations other than 0, 90 and 270, and 270 with a cameraId other than 1, leave the
        // file at path untouched.
        if (orientation==0) {
        	try {
                saveBytes(toJpegBytes(bitmap), path);
            } catch (IOException e2) {
                e2.printStackTrace();
            }
		}else if (orientation==90) {
			//旋转180度，如果前置，需要再翻转
			rotatedBitmap = rotate(decoded, -180);
			if (cameraId==1) {
				rotatedBitmap = mirror(rotatedBitmap);
			}
			try {
                saveBytes(toJpegBytes(rotatedBitmap), path);
            } catch (IOException e2) {
                e2.printStackTrace();
            }
		}else if (orientation==270) {
			//无须旋转，如果前置，需要镜像翻转
			if (cameraId==1) {
				rotatedBitmap = mirror(decoded);
				try {
	                saveBytes(toJpegBytes(rotatedBitmap), path);
	            } catch (IOException e2) {
	                e2.printStackTrace();
	            }
			}
		}
        imageView = (ImageView) findViewById(R.id.imagesrc);
        imageView.setImageBitmap(bitmap);
        noButton = (ImageButton) findViewById(R.id.btn_no);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(PictureAcitvity.this, ECameraActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                tempFile.delete();
                finish();
            }
        });
        yesButton = (ImageButton) findViewById(R.id.btn_yes);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// tempFile is set in onResume, which runs before any click can arrive.
            	String dir = tempFile.getParent();
                File f = new File(dir);
                File[] files = f.listFiles();
                List<String> names = new ArrayList<String>();
                names.add(tempFile.getName());
                final int httpPort = app.getPort();
                // The socket is written off the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Auth goes out before the image list on the same socket.
                        sendAuth(httpPort, "onelong");
                        // Only one name is sent, so the selected index is 0.
                        sendOpenImages(dir, names, names.size()-1);
                    }
                }).start();
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        // Rebuilt on every resume from the path read in onCreate.
        tempFile = new File(path);
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
