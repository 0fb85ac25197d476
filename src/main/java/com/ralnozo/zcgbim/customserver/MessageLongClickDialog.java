/*
 * Builds the long-press menu for one chat message. initViews shows or hides each action based on
 * the message's type, status and fields, and most actions call the MessageActionListener and then
 * dismiss. Speech-to-text reads the local .amr file named by the message's thumbnail path and
 * Base64-encodes it through encodeFileToBase64, which also records the byte length in the static
 * audioLength. VoiceToTextTask posts both values, and onVoiceRecognized passes the recognised text
 * to the hosting CustomServiceListDetail with the stored position.
 */
package com.ralnozo.zcgbim.customserver;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.utils.ActivityCollector;
import com.ralnozo.zcgbim.utils.VoiceToTextCallback;
import com.ralnozo.zcgbim.utils.VoiceToTextTask;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageLongClickDialog extends Dialog {

	private TextView saveVideoButton;
	private TextView orderPlayButton;
	private TextView cloudDiskButton;
	private TextView copyButton;
	private TextView forwardButton;
	private TextView collectionButton;
	private TextView deleteButton;
	private TextView backButton;
	private TextView headphoneButton;
	private TextView audioChangeButton;

	private Context context;
	private CustomServiceMessage message;

	private int position;
	private MessageActionListener listener;
	
	private View progressBar;
	
	/**
	 * Byte length of the last file encoded by encodeFileToBase64. It is static, so all dialogs
	 * share it, and buildVoiceParams reads it right after encoding.
	 */
	private static int audioLength;

	public MessageLongClickDialog(int position, Context context,
			MessageActionListener listener,
			CustomServiceMessage message) {
		super(context, R.style.GenderDialog);
		this.position = position;
		this.context = context;
		this.listener = listener;
		this.message = message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forward_long_click_dialog);
		initViews();
	}

	private void initViews() {
		
		progressBar = findViewById(R.id.pb);
		progressBar.setVisibility(View.GONE);		
		audioChangeButton = (TextView) findViewById(R.id.long_click_audio_change_text);//文字识别
		saveVideoButton = (TextView) findViewById(R.id.long_click_save_video);//保存视频
		// Hidden unless the message is type 5 or carries quote text.
		if (message.getType() != 5 && TextUtils.isEmpty(message.getQuoteText())) {
			saveVideoButton.setVisibility(View.GONE);//除视频外，其他消息保存相关业务
		}		
		saveVideoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener the click does nothing and the dialog stays open; the other
				// listener actions behave the same way.
				if (listener != null) {
					listener.saveVideo();
					dismiss();
				}
			}
		});
		
		orderPlayButton = (TextView) findViewById(R.id.long_click_order_play);//顺序播放
		orderPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.orderPlay();
					dismiss();
				}
			}
		});		
		if (message.getType() != 3 && message.getType() != 31) {
			orderPlayButton.setVisibility(View.GONE);//语音消息才需要顺序播放
		}
		
		cloudDiskButton = (TextView) findViewById(R.id.long_click_cloud_disk);//保存网盘
		cloudDiskButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.cloudDisk();
					dismiss();
				}
			}
		});
		cloudDiskButton.setVisibility(View.GONE);//不使用网盘业务
		
		collectionButton = (TextView) findViewById(R.id.long_click_collection);//收藏
		collectionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.collect();					
					dismiss();
				}
			}
		});
		// Hidden only when the status is not 3 and the message is valid, so a message that is not
		// valid keeps the action whatever its status. Example: status 2 and valid hides it; status
		// 2 and not valid shows it.
		if (message.getStatus() != 3 && message.isValid()) {
			collectionButton.setVisibility(View.GONE);//必须签收成功的消息才能收藏
		}

		// Read once when the views are built. The click sets the opposite of this captured value,
		// and the button label below is chosen from it.
		final boolean earpieceMode = ActivityCollector
				.isEarpieceMode(context);
		headphoneButton = (TextView) findViewById(R.id.long_click_headphone);//听筒模式
		headphoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					ActivityCollector.setEarpieceMode(!earpieceMode, context);
					dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		audioChangeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressBar.setVisibility(View.VISIBLE);
				// Only a path containing ".amr" is sent, matching the amr format declared in
				// buildVoiceParams. The progress bar stays visible until onVoiceRecognized hides
				// it.
				if (message.getThumbnail().contains(".amr")) {
					new VoiceToTextTask(new VoiceToTextCallback() {
						@Override
						public void onResult(String json) {
							onVoiceRecognized(json);
						}
					})
					.execute("/Home/PhoneBaiduAiVoiceToText", buildVoiceParams());
				} else {
					progressBar.setVisibility(View.GONE);
					Toast.makeText(context, "未识别出语音文件", Toast.LENGTH_SHORT).show();
					dismiss();
				}				
			}
		});		
		if (message.getType() != 3 && message.getType() != 31) {
			audioChangeButton.setVisibility(View.GONE);//语音文字识别仅针对语音消息
		} else {
			audioChangeButton.setVisibility(View.VISIBLE);
		}
		
		if (message.getType() != 3 && message.getType() != 31) {
			headphoneButton.setVisibility(View.GONE);// 仅语音消息拥有听筒模式
		} else {
			headphoneButton.setVisibility(View.VISIBLE);
			if (earpieceMode) {
				headphoneButton.setText("听筒模式");
			} else {
				headphoneButton.setText("扬声器模式");
			}
		}
		
		forwardButton = (TextView) findViewById(R.id.long_click_forward);//转发
		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Each later assignment overrides only for its own type, so exactly one rule
					// decides. Types 3 and 31 need a thumbnail path, 2 a sender avatar, 5 quote
					// text, 4 a subtitle and 7 a voice URL; any other type is always forwardable.
					// Example: a type 5 message with empty quote text shows the download-first
					// toast and closes.
					boolean available = 
							message.getType() == 3 ||
						    message.getType() == 31 ?
							!(TextUtils.isEmpty(message.getThumbnail())) : true;
					available = message.getType() == 2 ? 
							!(TextUtils.isEmpty(message.getSenderAvatar())) : available;
					available = message.getType() == 5 ? 
							!(TextUtils.isEmpty(message.getQuoteText())) : available;
					available = message.getType() == 4 ?
							!(TextUtils.isEmpty(message.getSubtitle())) : available;
					available = message.getType() == 7 ?
							!(TextUtils.isEmpty(message.getVoiceUrl())) : available;
					if (available) {
						if (listener != null) {
							listener.forward();
							dismiss();
						}
					} else {
						Toast.makeText(context,
								"请将图片/视频/文件下载后，再转发。",
								Toast.LENGTH_SHORT).show();
						dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		copyButton = (TextView) findViewById(R.id.long_click_copy);//复制
		copyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.copy();	
					dismiss();
				}
			}
		});		
		// Copy is offered only for type 1 and the call message types 100 to 103.
		if (message.getType() != 1 &&
			message.getType() != 103 &&
			message.getType() != 102 &&
			message.getType() != 101 &&
		    message.getType() != 100) { 
			copyButton.setVisibility(View.GONE);
		} else {
		    copyButton.setVisibility(View.VISIBLE);
		}
		
		backButton = (TextView) findViewById(R.id.long_click_back);//撤回
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.back();
					dismiss();
				}
			}
		});		
		// Recall is offered only when the message's valid flag is set.
		if (message.isValid()) {
		    backButton.setVisibility(View.VISIBLE);
		} else {
		    backButton.setVisibility(View.GONE);
		}			
		
		// Delete has no visibility rule, so it is offered for every message.
		deleteButton = (TextView) findViewById(R.id.long_click_delete);//删除
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.delete();
					dismiss();
				}
			}
		});		
	}	
	
	private void onVoiceRecognized(final String json) {
		progressBar.setVisibility(View.GONE);			
		// An empty reply keeps the dialog open and shows a toast. Otherwise the dialog closes
		// before parsing, so a parse failure only shows a toast.
		if (TextUtils.isEmpty(json)) {		    
			Toast.makeText(context, "未获得数据", Toast.LENGTH_SHORT).show();
		} else {
			try {	
				dismiss();				
				JSONObject object = new JSONObject(json);
				// The reply must contain an "option" object holding a "result" array; only the
				// first entry is used.
				JSONObject options = object.getJSONObject("option");
				JSONArray words = options.getJSONArray("result");
				String text = words.getString(0);
				if (text != null) {		
					// Casting the context means this path works only when the dialog was opened
					// from CustomServiceListDetail. That activity receives the text along with the
					// constructor's position and message.
					CustomServiceListDetail detail = (CustomServiceListDetail) context;
					detail.updateRecordedMessage(text, position, message);
				} else {
					Toast.makeText(context, "识别失败", Toast.LENGTH_SHORT).show();
				}			    
			} catch (JSONException e) {
				e.printStackTrace();	
				Toast.makeText(context, "识别失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private List<NameValuePair> buildVoiceParams()	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("format", "amr"));//格式
		params.add(new BasicNameValuePair("rate", "8000"));//采样率
		params.add(new BasicNameValuePair("channel", "1"));//声道数
		// The speech entry must be built before len, because encodeFileToBase64 is what sets
		// audioLength. Example: a 3000-byte file gives len "3000" and a 4000-character Base64
		// string.
		params.add(new BasicNameValuePair("speech", encodeFileToBase64(message.getThumbnail())));//语音字节数组
		params.add(new BasicNameValuePair("len", "" + audioLength));//原始语音长度
		return params;		
	}
	
	public static String encodeFileToBase64(final String audioPath) {
		FileInputStream inputStream = null;
		try {
			// If the file cannot be opened, inputStream stays null, the read loop is skipped,
			// audioLength becomes 0, and the encoding of zero bytes is returned.
			inputStream = new FileInputStream(audioPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        try {
			while (inputStream != null && (len = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer,0,len);
			}
		} catch (IOException e) {			
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
        audioLength = outputStream.size();//全局获取语音长度
        // Base64.DEFAULT inserts line breaks, so the line separator and spaces are removed to give
        // one continuous string.
        String encoded = Base64.encodeToString(outputStream.toByteArray(),Base64.DEFAULT);
        if (encoded != null) {
        	return encoded.replaceAll(System.getProperty("line.separator"),"").replaceAll(" ","");
        }
        return encoded;
    }
}
