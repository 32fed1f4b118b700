/*
 * TApi is a lazily created singleton that wraps one AQuery client for the app's network calls:
 * uploading crash logs, avatars, images and audio, publishing books and items, sending comments,
 * checking for updates, and recording voice. Uploads run on ThreadPoolUtil and post their file
 * with the "token" cookie. Each one reports back to a Handler built for that call, with what 0 and
 * the server JSON on success, or what 1 on failure. That Handler gathers the returned "_id" values
 * and, once it has what it needs, posts a JSON body to a publish URL; the outcome reaches the
 * app-wide UIMsgHandler through handleMessage. Recording is driven by the static RECODE_STATE:
 * record starts an AudioRecorder and a poller that advances recodeTime. The take ends by
 * stopRecord or by the time limit, and later uploads send recodeTime as the audio length.
 */
package com.melnoro.tonghua.framework;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melnoro.tonghua.util.AudioRecorder;
import com.melnoro.tonghua.util.FileUtil;
import com.melnoro.tonghua.util.JSONUtil;
import com.melnoro.tonghua.util.MediaUtil;
import com.melnoro.tonghua.util.ThreadPoolUtil;
import com.melnoro.tonghua.util.UICore;
import com.melnoro.tonghua.view.HomePageListItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class TApi {

	private static final String TAG = "TApi";
	public static int currPlayItem;
	public static String currPlayUrl;
	public static HomePageListItem currPlayItemView = null;
	private AQuery mAq;
	private static TApi instance;
	/**
	 * Values for RECODE_STATE. record enters RECORD_ING from either other state, and a stop moves
	 * it to RECODE_ED, or back to RECORD_NO when the take is shorter than MIN_TIME.
	 */
	private static int RECORD_NO = 0;
	private static int RECORD_ING = 1;
	private static int RECODE_ED = 2;
	private static int RECODE_STATE = RECORD_NO;
	private static int MIN_TIME = 1;	// 最短录音时间，单位 秒
	/**
	 * Elapsed recording time in seconds, reset to 0 when a poller starts and raised by 0.2 per
	 * poll. The upload methods cast it to int for the audio length, so a take of about 3.8 s is
	 * sent as 3.
	 */
	private double recodeTime;
	/**
	 * Latest amplitude, written by the poller on a pool thread and read on the handler's thread to
	 * pick the dialog image.
	 */
	private double voiceValue; 
	private AudioRecorder mr;
	/**
	 * Checked by the poller: once recodeTime reaches 120 it asks for the timeout stop instead of
	 * sleeping again.
	 */
	private final int MAX_TIME = 120; // 最长录音时间
	/**
	 * App-wide UI handler taken from TApplication at construction; every result forwarded by
	 * handleMessage lands here.
	 */
	private UIMsgHandler mUiMsgHandler;
	public static final String VOICE_FILE_NAME = "voice";
	private SparseArray<Float> array = new SparseArray<Float>();
	public static String imgPath;
	/**
	 * These three maps are created empty in the constructor; in this class they are only returned
	 * by the getters.
	 */
	private Map<String, MediaUtil> utilHomePages;
	private Map<String, MediaUtil> utilComments;
	private Map<String, MediaUtil> utilTopics;
	public Map<String, MediaUtil> getUtilTopics() {
		return utilTopics;
	}

	public Map<String, MediaUtil> getUtilComments() {
		return utilComments;
	}

	public Map<String, MediaUtil> getUtilHomePages() {
		return utilHomePages;
	}
	
	/**
	 * AjaxCallback.setTimeout is static, so the 30 s timeout applies to every AQuery request in
	 * the process, not just this instance's.
	 */
	private TApi() {
		mAq = new AQuery(TApplication.getContext());
		mUiMsgHandler = TApplication.getInstance().getUIMsgHandler();
		utilHomePages = new HashMap<String, MediaUtil>();
		utilComments = new HashMap<String, MediaUtil>();
		utilTopics = new HashMap<String, MediaUtil>();
		AjaxCallback.setTimeout(30000);
	}
	/**
	 * True when the stored token is null or empty; that same token is sent as the "token" cookie
	 * on the requests below.
	 */
	public boolean isNotLogin() {
		return TextUtils.isEmpty(UICore.getInstance().getToken());
	}
	/**
	 * Created on first call, so TApplication's context and UI handler must already exist when
	 * anything first asks for the instance.
	 */
	public static TApi getInstance() {
		if (instance == null)
			instance = new TApi();
		return instance;
	}

	public UIMsgHandler getUiMsgHandler() {
		return mUiMsgHandler;
	}

	/**
	 * body may be null, as the failure paths pass; receivers must allow for it.
	 */
	public void handleMessage(final int msg_what, JSONObject body) {
		Message msg = new Message();
		msg.what = msg_what;
		msg.obj = body;
		mUiMsgHandler.sendMessage(msg);
	}
	
	/**
	 * 上传崩溃日志
	 * 
	 * @param errFile
	 */
	public void uploadErrorLog(File errFile) {
		// Because the map holds a File, AQuery sends this as a multipart POST carrying the file
		// and its name.
		String exception_url = TApplication.getIndexUrl() + "/errlog";
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("errlog_name", errFile.getName());
		map.put("errlog", errFile);
		mAq.ajax(exception_url, map, JSONObject.class,
				new AjaxCallback<JSONObject>() {

					// The result is ignored, so neither success nor failure reaches the UI.
					@Override
					public void callback(String url, JSONObject json,
							AjaxStatus status) {
					}
				});
	}
	
	
	/**
	 * Two steps: UploadAvatarThread posts the image to /image as a PORTRAIT, then this handler
	 * posts {"portrait_id": id} to postUrl. The Handler binds to the calling thread's Looper, so
	 * the method must be called on a thread that has one, such as the UI thread.
	 */
	public void uploadAvatar(Activity activity, String imgPath, final String postUrl, final ProgressDialog dialog){
		final String postImgUrl  = TApplication.getIndexUrl() + "/image";
		 Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					JSONObject json = (JSONObject) msg.obj;
					final String id = JSONUtil.getString(json, "_id");
					Map<String, Object> map = new HashMap<String, Object>();
					JSONObject entityJsonObject = new JSONObject();
					StringEntity entity = null;
					try {
						entityJsonObject.put("portrait_id", id);
						String jsonStr = entityJsonObject.toString();
						entity = new StringEntity(jsonStr, "utf-8");
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// Under the "%entity" key AQuery sends the entity as the raw request body
					// instead of form fields.
					map.put("%entity", entity);
					mAq.ajax(postUrl, map,
							JSONObject.class, new AjaxCallback<JSONObject>() {
								public void callback(String url, JSONObject json, AjaxStatus status) {
									// Only 2xx counts as success; any other code, including a
									// network failure, takes the else branch.
									if (status.getCode() >= 200 && status.getCode() < 300) {
										Message msg = new Message();
										// UPDATE_AVATAR carries the new portrait value, not a
										// JSONObject.
										msg.what = MsgDef.UPDATE_AVATAR;
										msg.obj = JSONUtil.getString(json, "portrait");
										TApi.getInstance().getUiMsgHandler().sendMessage(msg);
										UICore.getInstance().showToast(TApplication.getContext(), "更新头像成功");
									} else {
										UICore.getInstance().showToast(TApplication.getContext(), "更新头像失败");
										// On failure the calling activity is closed; the dialog is
										// dismissed after either outcome.
										activity.finish();
									};
									dialog.dismiss();
								};
							}.cookie("token", UICore.getInstance().getToken()));
					break;
				// The image upload itself failed, so no portrait request is made.
				case 1:
					UICore.getInstance().showToast(TApplication.getContext(), "更新头像失败");
					activity.finish();
					if(dialog != null && dialog.isShowing()){
						dialog.dismiss();
					}
					break;
				default:
					break;
				}
			}
		};
		
		UploadAvatarThread imgThread = new UploadAvatarThread (mAq, imgPath, handler, postImgUrl);
		ThreadPoolUtil.execute(imgThread);
	}

	/**
	 * paths must list the images first and the audio file last: the last entry is uploaded as
	 * audio with the recorded length. For example, with 3 paths, slots 0 and 1 go to /image and
	 * slot 2 to /audio, and the publish body becomes
	 * {"images":[id0,id1],"audio_id":id2,"note":bookDesc}. An empty list starts no upload and
	 * sends no message.
	 */
	public void uploadMulFile(Activity activity, ArrayList<String> paths,final String bookDesc,final String publishBookUrl) {

		final String postImgUrl = TApplication.getIndexUrl() + "/image";
		final String postAudioUrl = TApplication.getIndexUrl() + "/audio";
		// One slot per path, pre-filled with "". hasAllIds stays false until each upload has
		// written its id into its own slot.
		final ArrayList<String> list = initList(new ArrayList<String>(), paths.size());
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					// arg1 is the slot index the upload thread was given, so ids land in path
					// order whatever order the uploads finish in.
					int position = msg.arg1;
					JSONObject json = (JSONObject) msg.obj;
					final String id = JSONUtil.getString(json, "_id");
					Log.i(TAG, "position == " + position);
					Log.i(TAG, "id === " + id);
					list.set(position, id);
					// Publishing waits for the last slot to fill; until then each success only
					// records its id.
					if(hasAllIds(list)) {
						ArrayList<String> array = new ArrayList<String>();
						String audio_id = null;
						for (int i = 0; i < list.size(); i++) {
							System.out.println("_ids === " + list.get(i));
							// Every slot but the last is an image id; the last slot is the audio
							// id.
							if (i < list.size() - 1) {
								array.add(i, list.get(i));
							} else {
								audio_id = list.get(i);
							} 
						}
						JSONObject entityJsonObject = new JSONObject();
						StringEntity entity = null;
						try {
							entityJsonObject.put("images", JSONUtil.array2JsonArray(array));
							entityJsonObject.put("audio_id", audio_id);
							entityJsonObject.put("note", bookDesc);
							String jsonStr = entityJsonObject.toString();
							entity = new StringEntity(jsonStr, "utf-8");
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("%entity", entity);
						mAq.ajax(publishBookUrl, map, JSONObject.class,new AjaxCallback<JSONObject>(){
									public void callback(String url, JSONObject json, AjaxStatus status) {
										// Failure sends PUBLISH_BOOK_FAIL and clears the publish
										// flag; success forwards the server JSON with
										// PUBLISH_BOOK_SUCCESS.
										if (status.getCode() < 200 || status.getCode() >= 300) {
											UICore.getInstance().showToast(
													TApplication.getContext(),
													"发布失败0");
											TApi.getInstance().handleMessage(MsgDef.PUBLISH_BOOK_FAIL, null);
											UICore.getInstance().setPublishFlags(false);
										} else {
											TApi.getInstance().handleMessage(MsgDef.PUBLISH_BOOK_SUCCESS, json);
										}
									};
								}.cookie("token",UICore.getInstance().getToken()));
					};break;
				case 1:
					// The publish flag limits the failure toast and PUBLISH_BOOK_FAIL to the first
					// failure. Several failed uploads show only one toast.
					if (UICore.getInstance().getPublishFlags()) {
						UICore.getInstance().showToast(TApplication.getContext(), "发布失败1");
						TApi.getInstance().handleMessage(MsgDef.PUBLISH_BOOK_FAIL, null);
					}
					// The flag is cleared after every failure, so later failures stay silent until
					// something sets it back to true.
					UICore.getInstance().setPublishFlags(false);
					break;
				default:
					break;
				}
			}
		};
		// Each upload runs on the pool; the order they finish in is not fixed.
		int pathsLen = paths.size();
		for (int i = 0; i < pathsLen; i++) {
			if (i < pathsLen - 1) {
				UploadImgThread imgThread = new UploadImgThread(handler, postImgUrl, paths.get(i), i);
				ThreadPoolUtil.execute(imgThread);
			} else {
				UploadAudoiThread audioThread = new UploadAudoiThread(handler, postAudioUrl, paths.get(i), i, (int) recodeTime);
				ThreadPoolUtil.execute(audioThread);
			}
		}
	}
	
	/**
	 * Returns false at the first null or empty entry. For example, ["a", ""] gives false, ["a",
	 * "b"] gives true, and an empty list gives true.
	 */
	protected boolean hasAllIds(ArrayList<String> imgIds) {
		boolean flag = true;
		for (String imgId : imgIds) {
			if(imgId == null || "".equals(imgId)) {
				flag = false;
				break;
			}
		}
		return flag;
	}

	/**
	 * Appends size empty strings. Empty means "no id yet" to hasAllIds.
	 */
	private ArrayList<String> initList(ArrayList<String> imgEleList, int size) {
		// The slots must exist before any upload reports, because the handler calls
		// list.set(position, id), which throws on an index that is not there yet.
		for (int i = 0; i < size; i++) {
			imgEleList.add(i, "");
		}
		return imgEleList;
	}

	/**
	 * The mode depends on imgPath. With an image, the image and the audio are both uploaded and an
	 * item is published to /item once both ids arrive, so an image without audio never publishes.
	 * Without an image, each audio upload that succeeds posts a comment to publishCommentUrl.
	 */
	public void uploadFile(Activity activity, String imgPath,String audioPath,final String publishCommentUrl) {

		
		final String postImgUrl = TApplication.getIndexUrl() + "/image";
		final String postAudioUrl = TApplication.getIndexUrl() + "/audio";
		final String publishUrl = TApplication.getIndexUrl() + "/item";
		final SparseArray<String> idMap = new SparseArray<String>();
		idMap.clear();
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					JSONObject json = (JSONObject) msg.obj;
					String id = JSONUtil.getString(json, "_id");

					// imgPath is the method argument, so every message of one call takes the same
					// branch.
					if (!TextUtils.isEmpty(imgPath)) {
						// key 1 holds the image id, key 2 the audio id
						idMap.put(msg.arg1, id);
						if (idMap.get(2) != null && idMap.get(1) != null) {
							JSONObject entityJsonObject = new JSONObject();
							StringEntity entity = null;
							try {
								entityJsonObject.put("image_id", idMap.get(1));
								entityJsonObject.put("audio_id", idMap.get(2));
								entityJsonObject.put("note", "");
								String jsonStr = entityJsonObject.toString();
								entity = new StringEntity(jsonStr, "utf-8");
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("%entity", entity);
							mAq.ajax(publishUrl, map, JSONObject.class,
									new AjaxCallback<JSONObject>() {
										public void callback(String url,
												JSONObject json, AjaxStatus status) {
											if (status.getCode() >= 200 && status.getCode() < 300) {
												TApi.getInstance().handleMessage(MsgDef.PUBLISH_SUCCESS, json);
											} else {
												TApi.getInstance().handleMessage(MsgDef.PUBLISH_FAIL, null);
												UICore.getInstance().showToast(TApplication.getContext(), "发布失败");
											}
										};
									}.cookie("token", UICore.getInstance().getToken()));
						}
						// Both branches end in break, so a success never falls through to the
						// failure toast of case 1.
						break;
					} else {
						// 发送评论
						JSONObject entityJsonObject = new JSONObject();
						StringEntity entity = null;
						try {
							// The comment body refers to the uploaded audio by its id, with empty
							// owner and data references.
							entityJsonObject.put("audio_id", id);
							entityJsonObject.put("refer_type", "audio");
							entityJsonObject.put("ref_owner", "");
							entityJsonObject.put("ref_data", "");
							String jsonStr = entityJsonObject.toString();
							entity = new StringEntity(jsonStr, "utf-8");
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("%entity", entity);
						mAq.ajax(publishCommentUrl, map, JSONObject.class,
								new AjaxCallback<JSONObject>() {
									public void callback(String url,
											JSONObject json, AjaxStatus status) {
										System.out.println("status === " + status.getCode());
										if (status.getCode() >= 200 && status.getCode() < 300) {
											UICore.getInstance().showToast(TApplication.getContext(), "评论成功");
											TApi.getInstance().handleMessage(MsgDef.COMMENT_SUCCESS, null);
										} else {
											UICore.getInstance().showToast(TApplication.getContext(), "评论失败");
											TApi.getInstance().handleMessage(MsgDef.COMMENT_FAIL, null);
										}
									};
								}.cookie("token", UICore.getInstance().getToken()));
						break;
					}
				// Upload failure only shows a toast; no message is sent to the UI handler.
				case 1:
					UICore.getInstance().showToast(TApplication.getContext(), "发布失败");
					break;
				default:
					break;
				}
			}
		};
		// A path left empty skips its upload. The 0 passed for the image is the audio length,
		// which UploadThread uses only for audio.
		if (!TextUtils.isEmpty(imgPath)) {
			UploadThread imgThread = new UploadThread(mAq, handler, imgPath, postImgUrl, true, 0);
			ThreadPoolUtil.execute(imgThread);
		}
		if (!TextUtils.isEmpty(audioPath)) {
			UploadThread audioThread = new UploadThread(mAq, handler, audioPath, postAudioUrl, false, (int) recodeTime);
			ThreadPoolUtil.execute(audioThread);
		}
	}

	/**
	 * 开始录音
	 * 
	 * @param callback
	 *            录音结束之后进行的操作
	 */
	public void record(RecordCallback callback, Activity activity) {
		// A call made while a take is in progress does nothing. The previous voice file is deleted
		// first, so only the newest take exists on disk.
		if (RECODE_STATE != RECORD_ING) {
			FileUtil.deleteVoiceFile(); // 删除上一个录音文件
			RECODE_STATE = RECORD_ING;
			UICore.getInstance().showVoiceDialog(activity);

			mr = new AudioRecorder(VOICE_FILE_NAME, TApplication.getContext()); // 开始录音
			try {
				// If start throws, the state is reset and the dialog closed before any poller
				// starts, so a later call can try again.
				mr.start();
			} catch (Exception e) {
				e.printStackTrace();
				RECODE_STATE = RECORD_NO;
				UICore.getInstance().closeDialog();
				return;
			}
			// ImgThread's Handler is built here, on the calling thread, so its messages run on
			// that thread while the polling loop runs on the pool.
			ThreadPoolUtil.execute(new ImgThread(callback));
		}
	}

	/**
	 * 停止录音 录音时间小于1秒时，不录入
	 * 
	 */
	public void stopRecord(double voiceValue, final RecordCallback callback) {

		// Acts only while a take is in progress, so a second call, or a call after the timeout
		// stop, does nothing. For example, after three polls recodeTime is about 0.6, which is
		// under MIN_TIME, so the warning shows; at about 2.4 the callback receives it.
		if (RECODE_STATE == RECORD_ING) {
			RECODE_STATE = RECODE_ED;
			UICore.getInstance().closeDialog();
			try {
				mr.stop();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (recodeTime < MIN_TIME) {
				UICore.getInstance().showWarnDialogWhenRecordVoice();
				RECODE_STATE = RECORD_NO;
			} else {
				callback.onAfterRecord(recodeTime);
			}
		}
	}

	public interface RecordCallback {
		void onAfterRecord(double recodeTime);
	}

	/**
	 * Polls the recorder from a pool thread and sends what 0 (time limit reached) or what 1 (new
	 * level) to imgHandle.
	 */
	private class ImgThread implements Runnable {

		Handler imgHandle = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {

				// Message 0 is the timeout stop. It repeats the stopRecord steps.
				case 0:
					// This check lets only one of the manual stop and the timeout stop finish a
					// take.
					if (RECODE_STATE == RECORD_ING) {
						RECODE_STATE = RECODE_ED;
						UICore.getInstance().closeDialog();
						try {
							mr.stop();
							voiceValue = 0;
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (recodeTime < MIN_TIME) {
							UICore.getInstance().showWarnDialogWhenRecordVoice();
							RECODE_STATE = RECORD_NO;
						} else {
							callback.onAfterRecord(recodeTime);
						}
					}
					break;
				// Shows the latest amplitude in the recording dialog.
				case 1:
					UICore.getInstance().setDialogImage(voiceValue);
					break;
				}
			}
		};

		private RecordCallback callback;

		public ImgThread(RecordCallback callback) {
			this.callback = callback;
		}

		@Override
		public void run() {
			// Polls every 0.2 s; recodeTime rises only after each sleep, so it counts time already
			// passed.
			double sleepTime = 0.2;
			recodeTime = 0.0;
			while (RECODE_STATE == RECORD_ING) {

				// This branch does not sleep, so message 0 is sent again and again until the
				// handler moves the state off RECORD_ING; the check in case 0 makes the repeats do
				// nothing.
				if (recodeTime >= MAX_TIME) {
					imgHandle.sendEmptyMessage(0);
				} else {
					try {
						Thread.sleep((long) (sleepTime * 1000));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					recodeTime = recodeTime + sleepTime;
					// Checked again after the sleep, so the amplitude is not read after a stop
					// that happened during the sleep.
					if (RECODE_STATE == RECORD_ING) {
						voiceValue = mr.getAmplitude(); // 获取音量值
						imgHandle.sendEmptyMessage(1);
					}
				}
			}
		}
	}

	/**
	 * Upload used by uploadFile. arg1 is 1 for an image and 2 for audio, matching the idMap keys
	 * that the handler waits for.
	 */
	private class UploadThread implements Runnable {

		private Handler handler;
		private String filePath;
		private String postUrl;
		private boolean isUploadImg;
		private AQuery mAq;
		private int audioTimeLong;

		public UploadThread(AQuery mAq, Handler handler, String filePath,
				String postUrl, boolean isUploadImg, int audioTimeLong) {
			super();
			this.mAq = mAq;
			this.handler = handler;
			this.filePath = filePath;
			this.postUrl = postUrl;
			this.isUploadImg = isUploadImg;
			this.audioTimeLong = audioTimeLong;
		}

		@Override
		public void run() {
			File file = new File(filePath);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("refer_type", "ITEM");
			if (isUploadImg) {
				map.put("image", file);
			} else {
				// Audio uploads also send the length in whole seconds.
				map.put("len", audioTimeLong);
				map.put("audio", file);
			}
			mAq.ajax(postUrl, map, JSONObject.class,
					new AjaxCallback<JSONObject>() {
						public void callback(String url, JSONObject json,
								AjaxStatus status) {
							if (status.getCode() >= 200 && status.getCode() < 300) {
								Message msg = new Message();
								msg.what = 0;
								msg.arg1 = isUploadImg ? 1 : 2;
								msg.obj = json;
								handler.sendMessage(msg);
							} else {
								handler.sendEmptyMessage(1);
							}
							super.callback(url, json, status);
						};
					}.cookie("token", UICore.getInstance().getToken()));
		}
	}
	/**
	 * Upload used by uploadAvatar; its success message carries only the JSON, with no slot in
	 * arg1.
	 */
	private class UploadAvatarThread implements Runnable {

		private Handler handler;
		private String filePath;
		private String postUrl;
		private AQuery aq;

		public UploadAvatarThread(AQuery aq, String filePath, Handler handler, String postUrl) {
			this.aq = aq;
			this.filePath = filePath;
			this.handler = handler;
			this.postUrl = postUrl;
		}
		
		@Override
		public void run() {
			File file = new File(filePath);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("refer_type", "PORTRAIT");
			map.put("image", file);
			aq.ajax(postUrl, map, JSONObject.class,
					new AjaxCallback<JSONObject>() {
						public void callback(String url, JSONObject json,
								AjaxStatus status) {
							if (status.getCode() >= 200 && status.getCode() < 300) {
								Message msg = new Message();
								msg.what = 0;
								msg.obj = json;
								handler.sendMessage(msg);
							} else {
								handler.sendEmptyMessage(1);
							}
						};
					}.cookie("token", UICore.getInstance().getToken()));
		}
	}

	/**
	 * Though it extends Thread, it is handed to ThreadPoolUtil.execute, so its run is called on a
	 * pool thread.
	 */
	class UploadImgThread extends Thread {
		private String mImgPath;
		private String mImgPostUrl;
		private Handler mHandler;
		private int mPostion;

		public UploadImgThread(Handler handler, String postUrl, String imgPath,
				int position) {
			this.mHandler = handler;
			this.mImgPath = imgPath;
			this.mImgPostUrl = postUrl;
			this.mPostion = position;
		}

		public void run() {

			File file = null;
			try {

				file = new File(mImgPath);
				String fileName = file.getName();
				// A copy is saved under PUBLISH_PATH before upload. If that copy fails, the upload
				// fails: message 1 goes to the handler.
				FileUtil.saveFile(new FileInputStream(file),
						FileUtil.PUBLISH_PATH, fileName);
			} catch (Exception e) {
				mHandler.sendEmptyMessage(1);
				return;
			}

			Map<String, Object> map = new HashMap<String, Object>();
			// Sent as a multipart form with the image file and refer_type ITEM; success reports
			// the slot in arg1.
			map.put("image", file);
			map.put("refer_type", "ITEM");
			mAq.ajax(mImgPostUrl, map, JSONObject.class,
					new AjaxCallback<JSONObject>() {
						public void callback(String url, JSONObject json,
								AjaxStatus status) {
							if (status.getCode() >= 200 && status.getCode() < 300) {
								Message msg = new Message();
								msg.what = 0;
								msg.arg1 = mPostion;
								msg.obj = json;
								mHandler.sendMessage(msg);
							} else {
								mHandler.sendEmptyMessage(1);
							}
							super.callback(url, json, status);
						};
					}.cookie("token", UICore.getInstance().getToken()));
			// With no Runnable target, Thread.run returns at once.
			super.run();
		}
	}

	/**
	 * Same flow as UploadImgThread, but it posts the file as audio with its length and no
	 * refer_type, and logs a failed local copy.
	 */
	class UploadAudoiThread extends Thread {
		private String mAudioPath;
		private String mAudioPostUrl;
		private Handler mHandler;
		private int mPostion;
		private int audioTimeLong;

		public UploadAudoiThread(Handler handler, String postUrl,
				String audioPath, int position, int audioTimeLong) {
			this.mHandler = handler;
			this.mAudioPath = audioPath;
			this.mAudioPostUrl = postUrl;
			this.mPostion = position;
			this.audioTimeLong = audioTimeLong;
		}

		public void run() {
			File file = null;
			try {

				file = new File(mAudioPath);
				String fileName = file.getName();
				FileUtil.saveFile(new FileInputStream(file),
						FileUtil.PUBLISH_PATH, fileName);
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(1);
				return;
			}

			Map<String, Object> map = new HashMap<String, Object>();
			// len is the whole-second length captured when uploadMulFile started this upload.
			map.put("len", audioTimeLong);
			map.put("audio", file);
			mAq.ajax(mAudioPostUrl, map, JSONObject.class,
					new AjaxCallback<JSONObject>() {
						public void callback(String url, JSONObject json,
								AjaxStatus status) {
							if (status.getCode() >= 200 && status.getCode() < 300) {
								Message msg = new Message();
								msg.what = 0;
								msg.arg1 = mPostion;
								msg.obj = json;
								mHandler.sendMessage(msg);
							} else {
								mHandler.sendEmptyMessage(1);
							}
							super.callback(url, json, status);
						};
					}.cookie("token", UICore.getInstance().getToken()));
			super.run();
		}
	}

	/**
	 * 发送评论
	 * 
	 * @param url
	 * @param note
	 */
	public void sendComment(String url,final String note) {
		// Posts a text comment as a JSON body. Success shows a toast and sends COMMENT_SUCCESS;
		// failure only shows a toast.
		Map<String, Object> map = new HashMap<String, Object>();
		StringEntity entity = null;
		JSONObject entityJsonObject = new JSONObject();
		try {
			entityJsonObject.put("refer_type", "string");
			entityJsonObject.put("data", note);
			entityJsonObject.put("ref_owner", "");
			entityJsonObject.put("ref_data", "");
			String jsonStr = entityJsonObject.toString();
			entity = new StringEntity(jsonStr, "UTF-8");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		map.put("%entity", entity);
		mAq.ajax(url, map, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					
					public void callback(String url, JSONObject json, AjaxStatus status) {
						super.callback(url, json, status);
						if (status.getCode() >= 200 && status.getCode() < 300) {
							UICore.getInstance().showToast(TApplication.getContext(), "评论成功");
							TApi.getInstance().handleMessage(MsgDef.COMMENT_SUCCESS, null);
						} else {
							UICore.getInstance().showToast(TApplication.getContext(), "评论失败");
						}
					};
				}.cookie("token", UICore.getInstance().getToken()));
	}
	
	
	/**
	 * The update URL comes from the "version" link in the index links. OBTAIN_UPDATE_SUCCESS is sent
	 * whatever the status, with a null body when no JSON was returned.
	 */
	public void checkUpdate() {
		String updateUrl = JSONUtil.getHrefByRel(TApplication.indexLinks, LinkDef.UPDATE);
		// A plain GET with no token cookie, unlike the other requests in this class.
		mAq.ajax(updateUrl, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				TApi.this.handleMessage(MsgDef.OBTAIN_UPDATE_SUCCESS, json);
			}
		});
	}
}
