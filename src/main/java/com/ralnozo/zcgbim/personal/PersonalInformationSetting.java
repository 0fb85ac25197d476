/*
 * Lets the signed-in user view and edit their profile (head photo, nickname, gender, signature)
 * and toggle whether their info is shown. onCreate builds the views from the current account's
 * UserInfo, then asks the server for the show-info flag. Each edit goes through a background
 * thread that calls the app API and then, on the UI thread, writes the accepted value into the
 * shared UserInfo and saves the account. Photo changes pass through gallery pick, a local
 * compressed or copied file at cropImagePath, an optional square crop, and then an upload followed
 * by a profile update.
 */
package com.ralnozo.zcgbim.personal;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.support.HttpHelper2;
import com.ralnozo.zcgbim.customserver.CustomServiceMessage;
import com.ralnozo.zcgbim.customserver.photo.GalleryActivity;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.utils.FileSizeUtil;
import com.ralnozo.zcgbim.utils.FileUtils;
import com.ralnozo.zcgbim.utils.ImageLoadListener;
import com.ralnozo.zcgbim.utils.ImageUtils;
import com.ralnozo.zcgbim.utils.UriPathResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class PersonalInformationSetting extends BaseActivity {

	private ImageView leftButton;
	
	private RelativeLayout photoLayout;				//头像
	private RelativeLayout qrCodeLayout;			//二维码
	private TextView nicknameText;					//昵称
	private TextView genderText;					//性别
	private TextView signatureText;					//签名
	private RelativeLayout hideLayout;				//隐身
	private ImageView headPhoto;
	private ImageView hideImage;
	
	/**
	 * Request codes share a single switch in onActivityResult with the edit codes below, so all
	 * values must stay distinct; they must also stay compile-time constants to be usable as case
	 * labels.
	 */
	private final int requestDefault=1;
	private final int requestPickPhoto=2;
	private final int requestCropPhoto=3;
	
	/**
	 * Last known show-info state; written by background threads in loadShowInfo and read on the UI
	 * thread and in the toggle thread.
	 */
	private boolean showInfo;
	/**
	 * Used both as startActivityForResult request codes and as selectors in updateUserField, which
	 * maps each to a query parameter.
	 */
	private final int genderCode=10;
	private final int nicknameCode=11;
	private final int signatureCode=12;
	
	private ImageLoader photoLoader;
	/**
	 * Holds the current account's UserInfo; the edit callbacks mutate this object before
	 * AccountManager.saveAccount persists it.
	 */
	private UserInfo accountManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_information_setting);
		
		// initViews must run first: it assigns hideImage and accountManager, which the show-info
		// thread and the listeners rely on.
		initViews();
		
		loadShowInfo();
	}
	
	
	private void loadShowInfo(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// If the response is empty nothing changes and the icon keeps its layout
					// default; a missing "flag" reads as false and shows the off icon.
					String url="Admin/IsShowUserInfo?userid="+AccountManager.getCurrentAccount().getUserId();
					String result = HttpHelper.getAppApi(url);
					if (!TextUtils.isEmpty(result)) {					
					JSONObject object=new JSONObject(result);
					showInfo=object.optBoolean("flag");
					// View changes must happen on the UI thread, so the icon is switched here
					// rather than in the network thread.
					runOnUiThread(new Runnable() {
						public void run() {
							try {
							if (showInfo) {
								hideImage.setBackgroundResource(R.drawable.personal_main_setting_voice_image_on); 
							}else {
								hideImage.setBackgroundResource(R.drawable.personal_main_setting_voice_image_off); 
							}
							}catch (Exception e){
								e.printStackTrace();
							}
						}
					});
				}}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	@SuppressLint("CutPasteId")
	private void initViews() {
		qrCodeLayout=(RelativeLayout) findViewById(R.id.personal_information_qrcode_relativelayout);
		qrCodeLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(PersonalInformationSetting.this,PersonalQRCodeActivity.class);
				startActivity(intent);
			}
		});
		
		leftButton = (ImageView)findViewById(R.id.left_bnt);
		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			};
		});
		photoLayout=(RelativeLayout) findViewById(R.id.personal_information_photo_relativelayout);
		photoLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, requestPickPhoto);
			}
		});
		headPhoto=(ImageView) findViewById(R.id.personal_main_headphoto);
		try {
			photoLoader = new ImageLoader(PersonalInformationSetting.this);
			accountManager=AccountManager.getCurrentAccount();
			// With no local path, or a local file that does not match the remote head image, the
			// placeholder is shown and the image is downloaded; imageLoadListener then loads it
			// once the download finishes. Otherwise the local file is loaded straight away.
			if (TextUtils.isEmpty(accountManager.getLocalHeadImg()) || !ImageUtils.isCached(accountManager.getHeadImg(), accountManager.getLocalHeadImg())) {
				headPhoto.setImageResource(R.drawable.touxiang);
				ImageUtils.downloadImage(headPhoto, accountManager.getHeadImg(), imageLoadListener);
			} else {
				// The tag is compared in photoCallback, so it must be set before loadImage to let
				// the loaded bitmap through.
				headPhoto.setTag(accountManager.getLocalHeadImg());
				photoLoader.loadImage(headPhoto, "", accountManager.getLocalHeadImg(), photoCallback);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		headPhoto.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
				// The viewer opens only once a local copy is known; before that, taps do nothing.
				if(!TextUtils.isEmpty(accountManager.getLocalHeadImg())){
					CustomServiceMessage currentMessage=new CustomServiceMessage();;
					currentMessage.setType(2);
					currentMessage.setFilePath(accountManager.getHeadImg());
					currentMessage.setSenderAvatar(accountManager.getLocalHeadImg());
					// GalleryActivity reads the message from this static field, so it is assigned
					// before the activity is started.
					GalleryActivity.currentMessage=currentMessage;
					Intent intent = new Intent(PersonalInformationSetting.this, GalleryActivity.class);
					intent.putExtra("position", "1");
					startActivity(intent);				
					}}catch (Exception e) {					
				e.printStackTrace();}
			}
		});
		nicknameText=(TextView) findViewById(R.id.personal_information_nickname_textview);
		if (!TextUtils.isEmpty(accountManager.getNickname())) {
			nicknameText.setText(accountManager.getNickname());
		}
		nicknameText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(PersonalInformationSetting.this, PersonalInformationChange.class);
				intent.putExtra("content",accountManager.getNickname());
				intent.putExtra("title", "更改名称");
				startActivityForResult(intent,nicknameCode);
			}
		});
		genderText=(TextView) findViewById(R.id.personal_information_gender_textview);
		updateGender();
		genderText.setOnClickListener(genderClickListener);
		
		signatureText=(TextView) findViewById(R.id.personal_information_signature_textview);
		if (!TextUtils.isEmpty(accountManager.getSignature())) {
			signatureText.setText(accountManager.getSignature());
		}
		signatureText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(PersonalInformationSetting.this, PersonalInformationChange.class);
				intent.putExtra("content", accountManager.getSignature());
				intent.putExtra("title", "个人签名");
				startActivityForResult(intent,signatureCode);
			}
		});
		hideLayout=(RelativeLayout) findViewById(R.id.personal_information_hide_relayoutlayout);
		hideLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(new Runnable() {				
					@Override
					public void run() {
						try {
						// Requests the opposite of the current state: shown (true) sends "0",
						// hidden sends "1", and newShowInfo is true only when "1" is sent.
						String state="";
						if (showInfo) {
							state="0";
						}else{
							state="1";
						}
						final boolean newShowInfo="1".equals(state);
						String url="Admin/SetShowInfo?userid="+AccountManager.getCurrentAccount().getUserId()+"&state="+state;
						String result = HttpHelper.getAppApi(url);
						if (!TextUtils.isEmpty(result)) {
							JSONObject object=new JSONObject(result);
							String msg=object.optString("msg");
							if (!TextUtils.isEmpty(msg)) {
								// Any server message is shown whether or not the change was
								// accepted.
								showToastOnActivity(msg);
							}
							// showInfo and the icon change only when the server reports success,
							// so a failed request leaves the old state in place.
							if (object.optBoolean("flag")) {
								runOnUiThread(new Runnable() {									
									@Override
									public void run() {
										try {
										showInfo=newShowInfo;
										if (showInfo) {										
											hideImage.setBackgroundResource(R.drawable.personal_main_setting_voice_image_on); 
										}else {
											hideImage.setBackgroundResource(R.drawable.personal_main_setting_voice_image_off); 
										}
										}catch (Exception e){
											e.printStackTrace();
										}
									}
								});
							}
						}}catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		});
		// Assigned after the listeners are set, but before loadShowInfo starts, which is the first
		// code to touch it.
		hideImage=(ImageView) findViewById(R.id.personal_main_setting_hide_image);
	}
	
	
	/**
	 * Maps gender 1 and 0 to their labels; any other value leaves the text empty.
	 */
	private void updateGender(){
		switch (accountManager.getGender()) {
		case 1:
			genderText.setText("男");
			break;
		case 0:
			genderText.setText("女");
			break;
		default:	
			genderText.setText("");
			break;
		}
	}
	
	private OnClickListener genderClickListener=new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
			// The dialog is opened on the current gender and reports the choice to
			// genderSelectListener, which sends it to the server.
			GenderDialog dialog=new GenderDialog(PersonalInformationSetting.this, accountManager.getGender(), genderSelectListener);
			dialog.show();
			}catch (Exception e) {
				
				e.printStackTrace();
			}
		}
	};
	private GenderSelectListener genderSelectListener=new GenderSelectListener() {	
		@Override
		public void onGenderSelected(int gender) {
			try {
			// The int is passed as a string so that it shares the query path used for nickname and
			// signature; on success it is parsed back with Integer.valueOf.
			updateUserField(genderCode, gender+"");
			}catch (Exception e) {
				
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored for every request, so the profile is left
		// unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case requestPickPhoto:
				try {
				handlePickedImage(data);
				}catch (Exception e) {
					
					e.printStackTrace();
				}
				break;
			case requestCropPhoto:
				try{
				showCroppedPhoto();
				}catch (Exception e) {
					
					e.printStackTrace();
				}
				break;
			case nicknameCode:
				try {
				// The edit screen returns the new text in the "result" extra; the displayed value
				// changes only after the server accepts it.
				updateUserField(nicknameCode, data.getStringExtra("result"));
				}catch (Exception e) {
					
					e.printStackTrace();
				}
				break;
			case signatureCode:
				try {
				updateUserField(signatureCode,  data.getStringExtra("result"));
				}catch (Exception e) {
					
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	}
	
	private void handlePickedImage(Intent data) {
		try{
		// saveCompressedImage either sets cropImagePath to a readable copy or leaves it empty; an
		// empty path stops the photo flow here.
		saveCompressedImage(data);
		if (TextUtils.isEmpty(cropImagePath)) {
			return;
		}
		// Xiaomi devices skip the crop step and upload the compressed image directly
		if (android.os.Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
			// On this path no crop activity runs: the compressed file is shown and uploaded at
			// once.
			Bitmap bm = BitmapFactory.decodeFile(cropImagePath);
			headPhoto.setImageBitmap(bm);
			uploadHeadPhoto();
		} else {
			// The crop writes its output back to the same cache file through EXTRA_OUTPUT, so
			// showCroppedPhoto later reads the cropped image from cropImagePath.
			Uri uri = Uri.parse("file://" + cropImagePath);
			if (!TextUtils.isEmpty(cropImagePath)) {
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(uri, "image/*");
				intent.putExtra("crop", "true");
				// 1:1 aspect with a 200 by 200 output gives a square head photo.
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 200);
				intent.putExtra("outputY", 200);
				intent.putExtra("scale", true);
				intent.putExtra("scaleUpIfNeeded", true);
				intent.putExtra("return-data", true);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
				intent.putExtra("noFaceDetection", true);
				
				startActivityForResult(intent, requestCropPhoto);
			}
		}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shared between the pick, crop and upload steps; the upload thread reads it when it runs, not
	 * when it is started.
	 */
	private String cropImagePath = "";

	private void saveCompressedImage(Intent data) {
		// Cleared first so a failure anywhere below leaves it empty, and handlePickedImage then
		// stops.
		cropImagePath = "";
		try {
			if (android.os.Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
				InputStream in = getContentResolver().openInputStream(data.getData());
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// The first pass reads only the dimensions, so it costs no pixel memory; the
				// stream is reopened for the real decode because this pass has consumed it.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(in, null, opts);
				int wSize = 0;
				// The sample size is the longer side divided by 500, truncated: for 1600 by 1200,
				// 1600 / 500 = 3.2 gives 3, and the platform decoder rounds that down to a power
				// of two, 2. Equal width and height, or a longer side of 500 or less, gives 1.
				if ((1.0f * opts.outWidth) > (1.0f * opts.outHeight) && (1.0f * opts.outWidth) > 500) {
					wSize = (int) (opts.outWidth / 500.0F);
				} else if ((1.0f * opts.outWidth) < (1.0f * opts.outHeight) && (1.0f * opts.outHeight) > 500) {
					wSize = (int) (opts.outHeight / 500.0F);
				} else {
					wSize = 1;
				}
				if (wSize <= 0) {
					wSize = 1;
				}
				opts = new BitmapFactory.Options();
				opts.inSampleSize = wSize;
				in.close();
				in = getContentResolver().openInputStream(data.getData());
				Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
				in.close();
				// The file name is fixed, so each pick overwrites the previous cached head photo.
				cropImagePath = ImageUtils.cacheDir + "headPhoto.jpg" + "1";
				// The parent directory is everything before the last '/', and it is created so the
				// FileOutputStream below can open the file.
				String dirPath = cropImagePath.substring(0, cropImagePath.lastIndexOf('/'));
				File path = new File(dirPath);
				path.mkdirs();

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

				int option = 100;

				// lower the quality in steps of 10 until the image is at most 50 KB
				while (baos.toByteArray().length / 1024 > 50) {
					option -= 10;
					if (option < 0)
						break;
					baos.reset();
					bitmap.compress(Bitmap.CompressFormat.JPEG, option, baos);
				}
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(cropImagePath);
					fos.write(baos.toByteArray());
					// The bitmap is freed once its bytes have been written, since only the file is
					// used from here on.
					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						fos.flush();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				String filePath = "";
				if (data != null) {
					Uri originalUri = data.getData();
					// A URI with no authority is taken as a plain file path; otherwise the
					// MediaStore DATA column is queried, and UriPathResolver is the fallback when
					// that yields nothing.
					if (TextUtils.isEmpty(originalUri.getAuthority())) {
						filePath = originalUri.getPath();
					} else {
						String[] projection = { MediaStore.Images.Media.DATA };
						Cursor cursor = getContentResolver().query(originalUri, projection, null, null, null);
						// A null cursor returns with cropImagePath still empty, which ends the
						// photo flow.
						if (cursor == null) {
							return;
						}
						try {
							cursor.moveToFirst();
							filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
						} finally {
							cursor.close();
						}
					}
					if (TextUtils.isEmpty(filePath)) {
						filePath = UriPathResolver.getPath(this, originalUri);
					}
				}
				File tempFile = new File(filePath);
				final long fileSize = FileSizeUtil.getFileSize(tempFile);
				// A readable file is copied as-is, without compression; only when its size is not
				// positive is the image decoded through the content resolver and compressed as in
				// the branch above.
				if (fileSize > 0) {
					cropImagePath=ImageUtils.cacheDir + "headPhoto.jpg" + "1";
					FileUtils.copyFile(filePath, cropImagePath);
				} else {
					InputStream in = getContentResolver().openInputStream(data.getData());
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(in, null, opts);
					int wSize = 0;
					if ((1.0f * opts.outWidth) > (1.0f * opts.outHeight) && (1.0f * opts.outWidth) > 500) {
						wSize = (int) (opts.outWidth / 500.0F);
					} else if ((1.0f * opts.outWidth) < (1.0f * opts.outHeight) && (1.0f * opts.outHeight) > 500) {
						wSize = (int) (opts.outHeight / 500.0F);
					} else {
						wSize = 1;
					}
					if (wSize <= 0) {
						wSize = 1;
					}
					opts = new BitmapFactory.Options();
					opts.inSampleSize = wSize;
					in.close();
					in = getContentResolver().openInputStream(data.getData());
					Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
					in.close();
					cropImagePath = ImageUtils.cacheDir + "headPhoto.jpg" + "1";
					String dirPath = cropImagePath.substring(0, cropImagePath.lastIndexOf('/'));
					File path = new File(dirPath);
					path.mkdirs();

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

					int option = 100;

					// lower the quality in steps of 10 until the image is at most 50 KB
					while (baos.toByteArray().length / 1024 > 50) {
						option -= 10;
						if (option < 0)
							break;
						baos.reset();
						bitmap.compress(Bitmap.CompressFormat.JPEG, option, baos);
					}
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(cropImagePath);
						fos.write(baos.toByteArray());
						if (bitmap != null && !bitmap.isRecycled()) {
							bitmap.recycle();
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							fos.flush();
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including a failed copy or decode, clears the path so the caller treats
			// the pick as failed.
			e.printStackTrace();
			cropImagePath = "";
		}
	}

	private void showCroppedPhoto() {
		// The picked image is displayed straight away, before the upload result is known.
		Bitmap bm=BitmapFactory.decodeFile(cropImagePath);
		headPhoto.setImageBitmap(bm);
		uploadHeadPhoto();
	}
	
	private void uploadHeadPhoto(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					String url="Home/HeadImgAndroid";
					// There are two steps: the file upload returns an "options" value, which is
					// then sent as headimg in the profile update.
					String result = HttpHelper2.postFile(url, cropImagePath);
					if (!TextUtils.isEmpty(result)) {
						JSONObject object=new JSONObject(result);
						String options=object.getString("options");
						String setUrl="Home/EditTuser?id="+AccountManager.getCurrentAccount().getUserId()+"&headimg="+options;
						String setResult = HttpHelper.getAppApi(setUrl);
						if (!TextUtils.isEmpty(setResult)) {
							JSONObject setObject=new JSONObject(setResult);
							String setOption=setObject.getString("options");
							// The account's remote and local head image are updated and saved only
							// after both requests succeed; on failure the new bitmap stays on
							// screen but the account keeps its old values.
							if ("Success".equals(setOption)) {
								AccountManager.getCurrentAccount().setHeadImg(options);
								AccountManager.getCurrentAccount().setLocalHeadImg(cropImagePath);
								AccountManager.saveAccount(PersonalInformationSetting.this);
							}
						}
					}
				} catch (Exception e) {
					
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private void updateUserField(final int code, final String value){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					String field = "";
					// The value is URI-encoded so spaces and non-ASCII text such as Chinese names
					// survive in the query string; an unknown code adds no parameter.
					String encodedValue = Uri.encode(value);
					switch (code) {
					case genderCode:
						field = "&gender=" + encodedValue;
						break;
					case nicknameCode:
						field = "&nickname=" + encodedValue;
						break;
					case signatureCode:
						field = "&Signature=" + encodedValue;
						break;
					default:
						break;
					}
					String response = HttpHelper.getAppApi("Home/EditTuser?id="
							+ AccountManager.getCurrentAccount().getUserId() + field);
					// The response is handled on the UI thread because a success updates both the
					// account fields and the TextViews.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								if (!TextUtils.isEmpty(response)) {
									JSONObject object = new JSONObject(response);
									if ("Success".equals(object.getString("options"))) {
										switch (code) {
										case genderCode:
											accountManager.setGender(Integer.valueOf(value));
											updateGender();
											break;
										case nicknameCode:
											accountManager.setNickname(value);
											nicknameText.setText(accountManager.getNickname());
											break;
										case signatureCode:
											accountManager.setSignature(value);
											signatureText.setText(accountManager.getSignature());
											break;
										default:
											break;
										}
										// Saving happens only after a "Success" reply, so the
										// stored account never holds a value the server rejected.
										AccountManager.saveAccount(PersonalInformationSetting.this);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}catch (Exception e) {
					
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private ImageLoadListener imageLoadListener = new ImageLoadListener() {

		@Override
		public void onVoiceDownloaded(String url) {
		}

		@Override
		public void onImageDownloaded(ImageView imageView, String url) {
			try {
				// Only a file matching the current remote head image is recorded as the local
				// copy; the change stays in memory and is not saved here.
				if (ImageUtils.isCached(accountManager.getHeadImg(), url)) {
					accountManager.setLocalHeadImg(url);
					imageView.setTag(url);
					photoLoader.loadImage(imageView, "", url, photoCallback);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onVideoThumbnailDownloaded(String url, ImageView imageView) {
		}

		@Override
		public void onFileDownloaded(String url) {
		}

		@Override
		public void onHeadPhotoDownloaded(ImageView imageView, String url) {
		}
	};

	/**
	 * Used for both the initial load and the post-download load in this screen.
	 */
	private ImageLoader.LoadCallback photoCallback = new ImageLoader.LoadCallback() {

		@Override
		public void onImageLoaded(ImageView imageView, Bitmap bitmap, Object... params) {
			if (imageView == null || bitmap == null) {
				return;
			}
			// The bitmap is set only if the first extra parameter equals the view's current tag,
			// which callers set to the local path just before loading, so a load that no longer
			// matches the view's tag is dropped.
			String imageTag = (String) params[0];
			if (imageTag == null || !imageTag.equals((String) imageView.getTag())) {
				return;
			}
			imageView.setImageBitmap(bitmap);
		}
	};
}
