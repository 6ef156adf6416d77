/*
 * Runs a scan for a QR code or barcode and returns the decoded text to the caller. onResume sets
 * up the views, checks the camera permission and plays a looping intro video with a link beneath
 * it. Tapping the link starts either an in-app camera preview with a Mobile Vision detector, when
 * the installer is one of the listed packages, or the ZXing scan activity otherwise. Both paths
 * pass the text through isValidCode, whose rules depend on the SCAN_STARTED_BY extra. The paused,
 * videoSkipped, finishRequested and permissionDenied flags carry state across lifecycle callbacks.
 */
package com.calvodex.adssp.passwordselfservice.common.components.custom;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.calvodex.adssp.passwordselfservice.DimenIds;
import com.calvodex.adssp.passwordselfservice.IdResIds;
import com.calvodex.adssp.passwordselfservice.LayoutIds;
import com.calvodex.adssp.passwordselfservice.ResourceIds;
import com.calvodex.adssp.passwordselfservice.ViewIds;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.loginflow.FlowCodes;
import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.net.ActivityListener;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class ScanCodeActivity extends Activity implements FlowCodes, ActivityListener{

	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;  
	private String scannedCode;
	private BarcodeDetector barcodeDetector;
	private CameraSource cameraSource;
	/**
	 * Barcode format mask handed to the detector; it stays at 256 when CODE_NAME matches neither
	 * known name.
	 */
	private int scanFormat = 256;
	private int scanStartedBy;
	private String scanConfiguration;
	/**
	 * paused is set on every pause and cleared by onRestart only while the video has not been
	 * skipped. onResume rebuilds the screen only when paused is false.
	 */
	private boolean paused = false, finishRequested = false;
	private TextView titleView, statusView;
	private Button cancelButton;
	private int videoResId;
	private VideoView videoView;
	private boolean videoSkipped = false;
	private Activity hostActivity = ScanCodeActivity.this;
	private Activity appActivity = ScanCodeActivity.this;
	/**
	 * codeFound stops later frames from producing a second result while a code is being handled.
	 */
	private boolean cameraPermitted = false, codeFound = false;
	ActivityListener permissionListener = this;
	private boolean permissionDenied = false;
	
	private Handler handler = null;
	
	/**
	 * Starts the ZXing scan activity on camera id 0 with no beep, an empty prompt and barcode
	 * image capture. Its answer arrives in onActivityResult under request code 49374.
	 */
	private void showErrorDialog() 
	{
                IntentIntegrator scanIntegrator = new IntentIntegrator(this);
                scanIntegrator.setCameraId(0); 
                scanIntegrator.setBeepEnabled(false);
                scanIntegrator.setPrompt("");
                scanIntegrator.setBarcodeImageEnabled(true);
                scanIntegrator.initiateScan();
	}
	 
	/**
	 * Returns true only when the recorded installer package is one of the two listed. A null
	 * installer gives false and sends resetScanner down the ZXing path.
	 */
	boolean isInstalledFromStore(Context context) {
	    List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
	    String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
	    return installer != null && validInstallers.contains(installer);
	}

	/**
	 * Does nothing until the camera source has opened a camera, so it runs after
	 * cameraSource.start and again on each tap of the preview. Continuous-picture focus is set
	 * only if the device lists it; otherwise the unchanged parameters are written back.
	 */
	private void setContinuousFocus() 
	{
		Camera camera = findCamera(cameraSource);
        Camera.Parameters params = null;
		if (camera != null) 
		{
			try 
			{
				params = camera.getParameters();
				if (params.getSupportedFocusModes() != null && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) 
				{
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				}
				camera.setParameters(params);
			} 
			catch (Exception e) 
			{
				Log.d("ADSSPApplication" , " Exception occurred:  " +e.getMessage());
			}
		}
		
	}
	
	// Reads the camera instance held by the camera source through reflection
	private Camera findCamera(CameraSource cameraSource) 
	{
	    Camera camera = null;
	    Field[] declaredFields = CameraSource.class.getDeclaredFields();
	    for (Field field : declaredFields) 
	    {
	        // If several fields have the Camera type, the last readable one wins; if none does,
	        // the result is null.
	        if (field.getType() == Camera.class)
	        {
	            field.setAccessible(true);
	            try 
	            {
	                camera = (Camera) field.get(cameraSource);
	            } 
	            catch (Exception e) 
	            {
	            	 Log.d("ADSSPApplication" , " Exception occurred:  " +e.getMessage());
	            }
	        }
	    }
	    return camera;
	}  

	 
	private void resetScanner() 
	{
		// initViews replaces the whole content view, so every view field is re-bound before the
		// status line is touched.
		initViews();
		statusView.setText("");
		statusView.setVisibility(View.VISIBLE);
		if(isInstalledFromStore(ScanCodeActivity.this.getApplicationContext()))
		{
			startScanner();
		}
		else
		{
			
			showErrorDialog();
		}
		
	}

	/**
	 * codeName must be non-null, since equals is called on it. Any other name leaves scanFormat
	 * unchanged.
	 */
	private void setScanFormat(String codeName)
	{
		if(codeName.equals("QR CODE"))
		{
			scanFormat = 256;
		}
		else if(codeName.equals("BARCODE"))
		{
			scanFormat = 8;
		}
		else
		{
			return;
		}
	}

	private void playIntroVideo()
	{
		if(videoView == null)
		{
			videoView = (VideoView)findViewById(ViewIds.scanVideo);
		}

		String rawPath = "android.resource://" + getPackageName() + "/" + videoResId;

		Uri video = Uri.parse(rawPath);
		videoView.setVideoURI(video);
		videoView.requestFocus();
		// Restarting on completion makes the video loop until the skip link stops playback.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
		{
			public void onCompletion(MediaPlayer mp) 
			{
				videoView.start();
			}
		});
		videoView.start();
		showSkipLink();
	}

	private void startScanner()
	{
		
		 boolean hasFeature = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		 if (hasFeature)
		 {
		    
		     Boolean autoFocus = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
		     barcodeDetector = new BarcodeDetector.Builder(this)
	                .setBarcodeFormats(scanFormat)
	                .build();
		     cameraSource = new CameraSource.Builder(this, barcodeDetector)
	                .setAutoFocusEnabled(autoFocus)
	                .build();
		     surfaceHolder = surfaceView.getHolder();
		     surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
	        // The camera starts only once the preview surface exists and the camera permission is
	        // held, and it stops when the surface is destroyed.
	        surfaceHolder.addCallback(new SurfaceHolder.Callback() 
		     {
	            @Override
	            public void surfaceCreated(SurfaceHolder surfaceHolder) 
	            {
	            	try 
		        	{
	            		surfaceView.setBackgroundResource(IdResIds.scanSurfaceBackground);
		            	
		            	if(AppUtils.hasPermission(hostActivity, Manifest.permission.CAMERA))
						{
		            		cameraSource.start(surfaceView.getHolder());
		            		setContinuousFocus();
						}
						
					}  
		        	catch (Exception e) 
		        	{
		        		Log.d("SCAN EXCEPTION ", e.getMessage());
					}
	                
	            }
	            @Override
	            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) 
	            {
	            	
	            	
	            }
	            
	           
	            @Override
	            public void surfaceDestroyed(SurfaceHolder surfaceHolder) 
	            {
	               cameraSource.stop();
	            }
	        });

		surfaceView.setZOrderMediaOverlay(true);
		barcodeDetector.setProcessor(new Detector.Processor<Barcode>() 
				{
	            @Override
	            public void release() 
	            {
	                
	            }

	            @Override
	            public void receiveDetections(Detector.Detections<Barcode> detections) 
	            {
	                final SparseArray barCodes = detections.getDetectedItems();
	                // Only the first code of a frame is used. A valid code ends the activity
	                // through returnResult. An invalid one clears codeFound so scanning goes on,
	                // and statusView.post runs the error text update on the UI thread.
	                if ( barCodes.size() > 0 && !codeFound)
	                {
	                	scannedCode = ((Barcode) barCodes.valueAt(0)).rawValue;
	                	codeFound = true;
	                	if(isValidCode(scannedCode))
	                	{
	                		returnResult(scannedCode);
	                	}
	                	else
	                	{
	                		codeFound = false;
	                		statusView.post(new Runnable() 
	                		{
	                	        public void run() 
	                	        {
	                				statusView.setText(ResourceIds.res_0x7f09119a_common_common_msg_invalidcode);
	                	        }
	                	    });
	                	}
	                	 

	                }
	            }
	        });
		}
		
	}

	@Override
	public void onNoClicked(Activity activity)
	{
		// Refusing makes the next onResume back out of the activity.
		finishRequested = true;
	}


	@Override
	public void onYesClicked(Activity activity) 
	{

		// Opens this app's details page in system settings; the return is handled as request code
		// 2.
		Intent settingintent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		settingintent.setData(Uri.fromParts("package", getPackageName(), null));
		startActivityForResult(settingintent, 2);

	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent intent) 
	{
		switch(requestCode)
		{
		// A ZXing result with content is validated, and an invalid one still ends the activity
		// with a null QR_RESULT. A result without content backs out.
		case 49374 : //Barcode Scan Request Code
			IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			if (scanningResult != null && scanningResult.getContents() != null) 
			{
				String scanContent = scanningResult.getContents();
				if(isValidCode(scanContent))
				{
					returnResult(scanContent);
				}
				else
				{
					returnResult(null);
				}
			}  
			else
			{
				super.onBackPressed();
			}
			break;
		case 2:
			// The permission is checked again after returning from settings. If granted, the views
			// are rebuilt and the video plays; otherwise the activity backs out.
			cameraPermitted = AppUtils.hasPermission(ScanCodeActivity.this, Manifest.permission.CAMERA);
			if(cameraPermitted)
			{
				initViews();
				playIntroVideo();
				break;
			}
			super.onBackPressed();
			break;
		default :
			super.onActivityResult(requestCode, resultCode, intent);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		CommonViewUtil.applyScreenOrientation(appActivity);
		// This local value only picks the video and defaults to 1. The field of the same name is
		// set in initViews, where a missing extra gives 0.
		int scanStartedBy = getIntent().getIntExtra("SCAN_STARTED_BY",1);
		videoResId = (scanStartedBy == 1) ? DimenIds.settingsScanVideo : DimenIds.defaultScanVideo;

	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Either object is null if startScanner never built it, so each is released only when
		// present.
		if(barcodeDetector != null)
		{
			barcodeDetector.release();
		}
		if(cameraSource != null)
		{
			cameraSource.release();
		}
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		paused = true;

		// permissionDenied ends up true only when the permission was asked for before and is still
		// not held.
		if (AppUtils.getStringPref("CAMERA_PERMISSION_ASKED").equals("true")) {
			permissionDenied = true;

		}
		if(AppUtils.hasPermission(hostActivity, Manifest.permission.CAMERA))
		{
			permissionDenied = false;
		}

	}

	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
		switch (requestCode) 
		{
		case 1: 
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
			{
				cameraPermitted = true;
				// The views were already set up in onResume, so only the video has to start.
				playIntroVideo(); 
			} 
			else 
			{
				cameraPermitted = false; 
				super.onBackPressed(); 
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Once the video was skipped, paused stays true, so coming back does not rebuild the views
		// and restart the video over the scanner.
		if(!videoSkipped)
		{
			paused = false;
		}

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Set by onNoClicked. The checks below still run after this back press.
		if(finishRequested)
		{
			super.onBackPressed();
		}
		// Runs on the first resume and after onRestart cleared paused. A pause with no restart
		// leaves paused true and skips this setup.
		if(!paused)
		{
			initViews();
			cameraPermitted = AppUtils.hasPermission(hostActivity, Manifest.permission.CAMERA);
			if(!cameraPermitted)
			{
				AppUtils.requestPermissionIfNeeded(appActivity, hostActivity, Manifest.permission.CAMERA,
						23, 1, "CAMERA_PERMISSION_ASKED",
						ResourceIds.RES_0x7f091662_ff_permission_msg, ResourceIds.RES_0x7f0902ea_ff_action_allow,
						ResourceIds.RES_0x7f090230_ff_action_deny, permissionListener);
			}
			// Without the permission, the video waits for onRequestPermissionsResult, which starts
			// it on a grant under request code 1.
			if(cameraPermitted)
			{
				playIntroVideo();
			}
		}
		// Backs out when the permission is still missing after an earlier ask was refused.
		if(!AppUtils.hasPermission(hostActivity, Manifest.permission.CAMERA) && permissionDenied)
		{
			super.onBackPressed();
		}

	}

	@Override
	protected void onStart()
	{
		super.onStart();

		Log.d("ADSSPApplication", "Application started Activity ScanCodeActivity");

	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		Log.d("ADSSPApplication", "Application stopped Activity ScanCodeActivity");
	}
	 
 
	/**
	 * Inflates the scan layout and binds every view field, so it must run before startScanner,
	 * playIntroVideo or showSkipLink use those views. The intent extras are re-read on each call.
	 */
	public void initViews()
	{
		setContentView(LayoutIds.scanCode);

		surfaceView = (SurfaceView)findViewById(ViewIds.scanSurface);
		titleView = (TextView)findViewById(ViewIds.scanTitle);
		statusView = (TextView)findViewById(ViewIds.scanStatus);
		cancelButton = (Button)findViewById(ViewIds.cancelButton);
		videoView = (VideoView)findViewById(ViewIds.scanVideo);
		RelativeLayout header = (RelativeLayout)findViewById(ViewIds.headerLayout);

		surfaceView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				setContinuousFocus();
				
			}
		});
		
		header.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view)
			{
				ScanCodeActivity.super.onBackPressed();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View view) 
			{
				ScanCodeActivity.super.onBackPressed();
			}
		});
		
		Intent intent = getIntent();
		scanStartedBy = intent.getIntExtra("SCAN_STARTED_BY",0);
		String codeName = intent.getStringExtra("CODE_NAME");
		String title = intent.getStringExtra("SCAN_TTTLE");
		String head = intent.getStringExtra("SCAN_HEAD");
		scanConfiguration = intent.getStringExtra("SCAN_CONFIGURATION");

		CommonViewUtil.updateButtonBar(appActivity, head, "", true);
		cancelButton.setBackground(getResources().getDrawable(IdResIds.cancelButtonBackground));
		titleView.setText(title);
		titleView.setTypeface(CommonViewUtil.getAppTypeface(appActivity));
		statusView.setTypeface(CommonViewUtil.getAppTypeface(appActivity));
		statusView.setVisibility(View.INVISIBLE);
		setScanFormat(codeName);
		
		
		
		
	}
	
	public void showSkipLink()
	{
		// The status line doubles as the link to the camera scanner. resetScanner inflates a fresh
		// layout, so the hide step looks up the video view again. Setting videoSkipped keeps
		// onRestart from clearing paused.
		statusView.setText(ResourceIds.res_0x7f0908d7_askis_switch_to_integrated_qr_scanner);
		statusView.setVisibility(View.VISIBLE);
		statusView.setTextColor(Color.BLUE);
		statusView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) 
			{
				videoView.stopPlayback();
				resetScanner();
			
				runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						videoSkipped = true;
						findViewById(ViewIds.scanVideo).setVisibility(View.INVISIBLE);
					}
				});
			}

		});
	}
	

	/**
	 * Source 23 accepts any code, and sources other than 1 and 23 fail. For source 1, the prefix
	 * is removed, the rest must split on & into more than two parts, and serverName, serverPort
	 * and serverProtocol must each be non-empty. For example,
	 * serverName=h&serverPort=9251&serverProtocol=p passes. a=1&b=2&serverName=h has three parts
	 * but no port, so it fails.
	 */
	public boolean isValidCode(String scannedCode)
	{

		
		// A settings code must carry the server name, port and protocol; other sources are rejected.
		
		if(scanStartedBy == 23)
		{
			return true;
		}
		
		if(scanStartedBy == 1)
		{
			if(!scannedCode.contains("adsspsettings://settings?"))
			{
				return false;
			}
			scannedCode = scannedCode.replace("adsspsettings://settings?","");
			String[] strArr = scannedCode.split("&");
			if(strArr.length > 2)
			{
				String name=null, port=null, protocol=null;
				for(String value : strArr)
				{
					// The limit of -1 keeps a trailing empty value, so serverPort= yields an empty
					// port and is rejected. Repeated keys keep their last value.
					String[] pair = value.split("=", -1);
					if(pair.length < 2)
					{
						continue;
					}
					if(pair[0].equals("serverName"))
					{
						name = pair[1];
					}
					if(pair[0].equals("serverPort"))
					{
						port = pair[1];
					}
					if(pair[0].equals("serverProtocol"))
					{
						protocol = pair[1];
					}
				}
				if(AppUtils.isNullOrEmpty(name) || AppUtils.isNullOrEmpty(port) || AppUtils.isNullOrEmpty(protocol))
				{
					return false;
				}
			}
			else
			{
				return false;
			}
			return true;

		}

		return false;
	}

	public void returnResult(String scanContent)
	{
		// Sends the text under QR_RESULT, plus a true flag keyed by the SCAN_CONFIGURATION extra,
		// with result code 10, then finishes.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.putExtra("QR_RESULT",scanContent);
		intent.putExtra(scanConfiguration, true);
		setResult(10, intent);
		
		finish();
	}
	
	

}
