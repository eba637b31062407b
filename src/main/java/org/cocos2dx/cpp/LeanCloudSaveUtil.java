/*
 * Keeps one player's save in a LeanCloud "gameData" record whose userName is the user id, and
 * limits SMS login codes and save downloads with per-day counters. init must run first with the
 * activity, because most methods read the private "save" preferences through it or call back into
 * it. Login goes sendSMS, then verifySMS; on success SetUserId stores the number and starts the
 * cloud query that restores the save. The fetched record is cached in gameData and shared:
 * saveData updates or creates it, and the check and confirm methods read and raise its download
 * counter. Day comparisons use times from getNetTime, which asks remote servers before the local
 * clock.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import cn.leancloud.AVObject;
import cn.leancloud.AVQuery;
import cn.leancloud.sms.AVSMS;
import cn.leancloud.sms.AVSMSOption;
import cn.leancloud.types.AVNull;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.cocos2dx.cpp.utils.Debug;

public class LeanCloudSaveUtil {
	  /**
	   * Reassigned from the "save" preferences right before each use, so no method relies on a
	   * value left by another.
	   */
	  private SharedPreferences sPref;
	  
	  /**
	   * Set by init and null until then.
	   */
	  AppActivity appActivity;
	  
	  /**
	   * Public, so callers can read or replace it directly as well as through GetInstance.
	   */
	  public static LeanCloudSaveUtil instance;
	  
	  /**
	   * The user id written as the record's userName. Only isPlayerLogin fills it, so
	   * getUserUniqId returns "" until a login check has run, and may return null on the non-phone
	   * path.
	   */
	  private String id="";
	  
	  public static final String TAG = "LeanCloudSaveUtil";
	  
	  /**
	   * Replaced by each link call; it is only held here.
	   */
	  private AVQuery<AVObject> downloadQuery;
	  /**
	   * Cached cloud record for this user. It stays null until a link query returns a record or
	   * saveData creates one, and the load, check and save paths all read and change it.
	   */
	  private AVObject gameData;
	  public void init(final AppActivity context)
	  {
		  appActivity=context;
	  }
	  
	  /**
	   * Creates the shared instance lazily on the first call.
	   */
	  public static LeanCloudSaveUtil GetInstance()
	{
		if (instance == null) {
			instance = new LeanCloudSaveUtil();
		}
		return instance;
	}
	  
	  /**
	   * Requests a login code, allowing five sends per calendar day. LastSendSMS holds the time of
	   * the last send and LastSendCount the number of sends on that day.
	   */
	  public void sendSMS(String phoneNumber)
	  {		  
		  AVSMSOption option = new AVSMSOption();
		  option.setTtl(10);
	      option.setApplicationName("暴食大作战");
	      option.setOperation("登录");
	      // Kept for verifySMS, which checks the code against this number, so sendSMS must run
	      // first.
	      this.phoneNumber=phoneNumber;
	      sPref = appActivity.getSharedPreferences("save", appActivity.MODE_PRIVATE);
	      // An empty stored time means no code has been sent yet.
	      if(sPref.getString("LastSendSMS", "").equals(""))  
	      {	
	    	  // The send is asynchronous and its outcome is only logged, so the count rises even
	    	  // when the request fails.
	    	  send(phoneNumber,option);
	    	  Editor editor = sPref.edit();
			  editor.putString("LastSendSMS", getNetTime());
			  editor.putInt("LastSendCount", 1);
			  editor.commit();
	      }
	      else
	      {
	    	  // the send counter restarts on a new day
	    	  if(getDateWithDateString(sPref.getString("LastSendSMS", "")).before(getDateWithDateString(getNetTime())))
	    	  {
	    		  // Reached when the stored day is strictly earlier than today. The parse keeps
	    		  // only the yyyy-MM-dd prefix of both timestamps, so two sends hours apart on one
	    		  // day compare equal and fall through to the count check.
	    		  send(phoneNumber,option);
	    		  Editor editor = sPref.edit();
				  editor.putString("LastSendSMS", getNetTime());
				  editor.putInt("LastSendCount", 1);
				  editor.commit();
	    	  }
	    	  else
	    	  {
	    		  // On the same day a count of 1 to 4 allows another send. The fifth send stores
	    		  // 5, so the sixth attempt that day reaches the toast branch.
	    		  if(sPref.getInt("LastSendCount", 0)<5)
		    	  {
		    		  send(phoneNumber,option);
		    		  Editor editor = sPref.edit();
					  editor.putString("LastSendSMS", getNetTime());
					  // Reads the stored count again before commit and adds one, so the new value
					  // is the old count plus one.
					  editor.putInt("LastSendCount", sPref.getInt("LastSendCount", 1)+1);
					  editor.commit();
		    	  }
		    	  else
		    	  {
		    		  ShowToast("发送验证码失败，发送次数超限，如需帮助请联系客服QQ:123456789或者稍后再试");
		    	  }
	    	  }
	      }
	  }
	  
	  /**
	   * Set by sendSMS and read by verifySMS and its success callback; it is empty until a code
	   * has been requested.
	   */
	  public String phoneNumber="";
	  
	  /**
	   * Fires the code request in the background and logs the result, so callers never learn
	   * whether the SMS went out.
	   */
	  private void send(String phoneNumber,AVSMSOption option)
	  {
		  AVSMS.requestSMSCodeInBackground(phoneNumber, option).subscribe(new Observer<AVNull>() {
	          @Override
	          public void onNext(AVNull ok) {
	        	  Debug.Log("Result: Successfully sent verification code.");
	          }

	          @Override
	          public void onError(Throwable e) {
	        	  Debug.Log("Result: Failed to send verification code. Reason: " + e.getMessage());
	          }

	          @Override
	          public void onComplete() {
	          }

	          @Override
	          public void onSubscribe(Disposable d) {
	          }
	      }); 
	  }


	  /**
	   * Checks smsCode against the number saved by sendSMS. On success it closes the progress and
	   * login popup, then SetUserId records the login and starts the cloud load. On failure it
	   * closes the progress and toasts the service's error message.
	   */
	  public void verifySMS(String smsCode)
	  {
		Debug.Log("手机号:"+phoneNumber);
		  AVSMS.verifySMSCodeInBackground(smsCode,phoneNumber).subscribe(new Observer<AVNull>() {
	          @Override
	          public void onNext(AVNull result) {
	        	  Debug.Log("Result: Successfully verified the number.");
	        	  appActivity.destroyProgress();
	        	  appActivity.destroyLoginPopup(phoneNumber);
	        	  SetUserId(phoneNumber);
	          }

	          @Override
	          public void onError(Throwable e) {
	        	  Debug.Log("Result: Failed to verify the number. Reason: " + e.getMessage());
	        	  appActivity.destroyProgress();
	        	  ShowToast(e.getMessage());
	          }

	          @Override
	          public void onComplete() {
	        	  Debug.Log("Result: Complete.");
	          }

	          @Override
	          public void onSubscribe(Disposable d) {

	          }
	      });
	  }
	  
	  /**
	   * commit writes synchronously, so the stored LastLoginPhoneNumber is already in place when
	   * LinkLeanCloudAndLoadGame asks isPlayerLogin.
	   */
	  public void SetUserId(String id)
	  {
			sPref= appActivity.getSharedPreferences("save", appActivity.MODE_PRIVATE);
	      	Editor editor = sPref.edit();
			editor.putString("LastLoginPhoneNumber", id);
			editor.commit();
			ShowToast("登录成功");
		  LinkLeanCloudAndLoadGame();
	  }
	  
	  /**
	   * True when id differs from the stored login, including when nothing is stored and id is not
	   * empty.
	   */
	  public boolean IsChangeId(String id)
	  {
		  sPref= appActivity.getSharedPreferences("save", appActivity.MODE_PRIVATE);
		  Debug.Log("当前id:"+id+"前面的id:"+sPref.getString("LastLoginPhoneNumber", ""));
		  return !sPref.getString("LastLoginPhoneNumber", "").equals(id);
	  }
	  
	  /**
	   * Works only on a record already cached by a link query; with gameData null it just shows
	   * the no-save toast.
	   */
	  public void LoadGame()
	  {
		  checkLastUploadDataTime();
	  }

	  public void SaveGame(String data,int score,boolean isAuto)
	  {
			  Debug.Log(data);
			  saveData(data,score,isAuto);
	  }
	  
	  
	  /**
	   * Decides whether the cached record may be offered for restore. A record written by a newer
	   * app version is refused, and otherwise at most two downloads per day pass on to showTips.
	   */
	  public void checkLastUploadDataTime()
	  {
		  // Taken before the login check, so the server lookups run even for a player who is not
		  // logged in.
		  String netTime=getNetTime();
			if(isPlayerLogin())
			{
				if(gameData==null)
				{
					ShowToast("没有可以恢复的存档");
					Debug.Log( "checkLastUploadDataTime current data not exist ");
				}
				else
				{
					Debug.Log( "checkLastUploadDataTime current data exist ");
					int downloadTimes=(int)gameData.get("downloadTimes");
					int versionCode = (int)gameData.get("versionCode");
					String versionName = (String)gameData.get("versionName");
					int playTime = (int)gameData.get("playTime");
					// A record saved by a higher versionCode than the installed app gets only the
					// update toast.
					if(versionCode<=getAppVersionCode(appActivity))
					{
						if(downloadTimes>0)
						{
							String lastDownloadTime=(String)gameData.get("lastDownloadTime");
							Debug.Log("最后保存时间:"+lastDownloadTime+"当前时间:"+netTime+"todaySaveDataNum:"+downloadTimes);
							// A last download on an earlier day lifts the limit. For example, a
							// count of 2 from yesterday still reaches showTips.
							if(getDateWithDateString(lastDownloadTime).before(getDateWithDateString(netTime)))
				        	 {
								 showTips(playTime);
				        	 }
				        	 else
				        	 {
				        		 // On the same day a count of 1 still allows a second download; 2
				        		 // or more is refused.
				        		 if(downloadTimes>=2)
				        		 {
				        			 ShowToast("每天只能同步两次");
				        		 }
				        		 else
				        		 {
				        			 showTips(playTime);
				        		 }
				        	 }
						}
						else
						{
							 // A count of 0 means the record has never been downloaded, so there
							 // is no date to compare.
							 showTips(playTime);
						}
					}
					else
					{
						showVersion(getAppVersionName(appActivity),versionName);
					}
				}
			}
	  }
	  
	  /**
	   * Passes the record's upload time and stored play time to the activity.
	   */
	  private void showTips(int playTime)
	  {
		  appActivity.getLastUploadTimeSuccess((String)gameData.get("uploadTime"),playTime);
	  }
	  
	  /**
	   * versionNew is the installed app's name and versionOld the one stored in the record.
	   */
	  private void showVersion(String versionNew, String versionOld)
	  {
		 ShowToast("当前版本是多少："+versionNew+"上次版本存储是多少:"+versionOld+"请更新最新版本。");
	  }
	  
	  /**
	   * Posts to the UI thread, so it can be called from any thread, including the background
	   * callbacks here.
	   */
	  private void ShowToast(String msg)
	  {
		  appActivity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  Toast.makeText(appActivity, msg, Toast.LENGTH_SHORT).show();
              }
          });
	  }
	  
	  public String getUserUniqId()
	  {
		  return id;
	  }
	  
	  /**
	   * Parses only the leading yyyy-MM-dd, so the time of day is dropped. If parsing fails, it
	   * prints the stack trace and returns null.
	   */
	  Date getDateWithDateString(String dateString){
	        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	        Date date = null;
	        try {
	            date = dateFormat.parse(dateString);
	        } catch (ParseException e) {
	            e.printStackTrace();
	        }
	        return date;
	    }

	  /**
	   * Uploads data and score to the cached record, or creates the record on first save. With
	   * isAuto true the save is silent: no result callback and no toast on either outcome.
	   */
	  public void saveData(String data,int score,final boolean isAuto)
	  {
		  	if(gameData==null)
		  	{
		  		Debug.Log( "uploadData current data not exist ");
		  		// A new record starts with downloadTimes 0 and an empty lastDownloadTime, so the
		  		// first check takes the never-downloaded branch and no date is parsed.
		  		gameData = new AVObject("gameData");
				gameData.put("userName", getUserUniqId());
				gameData.put("data", data);
				gameData.put("uploadTime", getNetTime());
				gameData.put("downloadTimes", 0);
				gameData.put("lastDownloadTime", "");
				gameData.put("versionCode", getAppVersionCode(appActivity));
				gameData.put("versionName", getAppVersionName(appActivity));
				gameData.put("playTime", score);
				// onNext does nothing, so success is reported only when the save stream completes,
				// and failure in onError.
				gameData.saveInBackground().subscribe(new Observer<AVObject>() {
			        public void onSubscribe(Disposable disposable) {}
			        public void onNext(AVObject message) {
			        }
			        public void onError(Throwable throwable) {
						if(!isAuto)
				    	 {
				    		 appActivity.onSaveResult(false);
				    		 appActivity.showToast("云端储存失败");
				    	 }
			        }
			        public void onComplete() {
						Debug.Log("标志位修改");
						if(!isAuto)
				    	 {
				    		 appActivity.onSaveResult(true);
				    		 appActivity.showToast("云端储存成功");
				    	 }
			        }
			    });
		  	}
		  	else
		  	{
		  		int versionCode = (int)gameData.get("versionCode");
		  		String versionName = (String)gameData.get("versionName");
		  		// Refuses to overwrite a record from a newer app version. downloadTimes and
		  		// lastDownloadTime are left unchanged, so saving does not reset the daily download
		  		// limit.
		  		if(versionCode<=getAppVersionCode(appActivity))
				{
		  			Debug.Log( "uploadData current data exist ");
					gameData.put("userName", getUserUniqId());
					gameData.put("data", data);
					gameData.put("uploadTime", getNetTime());
					gameData.put("versionCode", getAppVersionCode(appActivity));
					gameData.put("versionName", getAppVersionName(appActivity));
					gameData.put("playTime", score);
					gameData.saveInBackground().subscribe(new Observer<AVObject>() {
				        public void onSubscribe(Disposable disposable) {}
				        public void onNext(AVObject message) {
				        }
				        public void onError(Throwable throwable) {
							if(!isAuto)
					    	 {
					    		 appActivity.onSaveResult(false);
					    		 appActivity.showToast("云端储存失败");
					    	 }
				        }
				        public void onComplete() {
							Debug.Log("标志位修改");
							if(!isAuto)
					    	 {
					    		 appActivity.onSaveResult(true);
					    		 appActivity.showToast("云端储存成功");
					    	 }
				        }
				    });
				}
		  		else
		  		{
		  			showVersion(getAppVersionName(appActivity),versionName);
		  		}
		  	}
	  }
	  
	  
	  /**
	   * Shows progress, then, if the player is logged in, queries every gameData record with this
	   * userName. With no record the game is reset; otherwise each record becomes gameData and is
	   * loaded through loadSaveDataConfirm.
	   */
	  public void LinkLeanCloudAndLoadGame()
	  {
		  appActivity.addProgress();
		  Debug.Log("链接存档并且加载:"+getUserUniqId()+"是否登录"+isPlayerLogin());
		  // isPlayerLogin also refreshes id, so it has to run before the getUserUniqId used in the
		  // query below.
		  if(isPlayerLogin())
		  {
		  downloadQuery = new AVQuery<>("gameData").whereEqualTo("userName", getUserUniqId());
          downloadQuery.findInBackground().subscribe(new Observer<List<AVObject>>() {
              @Override
              public void onSubscribe(Disposable d) {

              }

              @Override
              public void onNext(List<AVObject> records) {
            	  Debug.Log("初始化:"+records.size());
            	  if(records.size()==0)
            	  {
            		  Debug.Log("数据存量为0");
            		  appActivity.resetGame();
            		  appActivity.destroyProgress();
            	  }
            	  else
            	  {
            		  // Each record in turn replaces gameData and starts a load, so with several
            		  // matches the last one stays cached.
            		  for (final AVObject record : records) {
            			  Debug.Log(record.toString());
            			  gameData=record;
            			  loadSaveDataConfirm(getUserUniqId(),true);
                      }
            	  }
              }

              @Override
              public void onError(Throwable e) {
            	  Debug.Log("拉取失败，没有返回结果");
            	  appActivity.destroyProgress();
              }

              @Override
              public void onComplete() {
            	  Debug.Log("初始化解析完成");
              }
          });
		  }
	  }
	  
	  /**
	   * Same query as LinkLeanCloudAndLoadGame, but an empty result only closes the progress
	   * without resetting the game. Records go through loadSaveDataConfirm2, which also passes the
	   * play time.
	   */
	  public void LinkLeanCloudAndLoadGame2()
	  {
		  appActivity.addProgress();
		  Debug.Log("链接存档并且加载:"+getUserUniqId()+"是否登录"+isPlayerLogin());
		  if(isPlayerLogin())
		  {
		  downloadQuery = new AVQuery<>("gameData").whereEqualTo("userName", getUserUniqId());
          downloadQuery.findInBackground().subscribe(new Observer<List<AVObject>>() {
              @Override
              public void onSubscribe(Disposable d) {

              }

              @Override
              public void onNext(List<AVObject> records) {
            	  Debug.Log("初始化:"+records.size());
            	  if(records.size()==0)
            	  {
            		  Debug.Log("数据存量为0");
            		  appActivity.destroyProgress();
            	  }
            	  else
            	  {
            		  for (final AVObject record : records) {
            			  Debug.Log(record.toString());
            			  gameData=record;
            			  loadSaveDataConfirm2(getUserUniqId(),true);
                      }
            	  }
              }

              @Override
              public void onError(Throwable e) {
            	  Debug.Log("拉取失败，没有返回结果");
            	  appActivity.destroyProgress();
              }

              @Override
              public void onComplete() {
            	  Debug.Log("初始化解析完成");
              }
          });
		  }
	  }
	  
	  
	  /**
	   * Only refreshes the cached gameData, with no progress, no load and no toast. On an empty
	   * result or an error the previous gameData stays as it was.
	   */
	  public void LinkLeanCloud()
	  {
		  if(isPlayerLogin())
		  {
		  downloadQuery = new AVQuery<>("gameData").whereEqualTo("userName", getUserUniqId());
          downloadQuery.findInBackground().subscribe(new Observer<List<AVObject>>() {
              @Override
              public void onSubscribe(Disposable d) {

              }

              @Override
              public void onNext(List<AVObject> records) {
            	  Debug.Log("初始化:"+records.size());
            		  for (final AVObject record : records) {
            			  Debug.Log(record.toString());
            			  gameData=record;
                      }
            	  }

              @Override
			public void onError(Throwable e) {
              }

              @Override
              public void onComplete() {
            	  Debug.Log("初始化解析完成");
              }
          });
		  }
	  }
	  
	
	  /**
	   * On the one channel matched below, login means a stored phone number, which also becomes id
	   * and closes the login popup. On other channels id comes from the activity's userId, and
	   * login means it is neither null nor empty.
	   */
	  public boolean isPlayerLogin()
	  {
		  Debug.Log("渠道号:"+appActivity.getLemonjamChannel());
		  if(appActivity.getLemonjamChannel().equals("taptap"))
		  {
			  sPref = appActivity.getSharedPreferences("save", appActivity.MODE_PRIVATE);
			  if(sPref.getString("LastLoginPhoneNumber", "").equals(""))
			  {
				  return false;
			  }
			  else
			  {
				  id=sPref.getString("LastLoginPhoneNumber", "");
				  // Runs on every positive check, so each caller of isPlayerLogin also dismisses
				  // the popup.
				  appActivity.destroyLoginPopup(id);
				  return true;
			  }
		  }
		  else
		  {
			  Debug.Log("登录之后:isPlayerLogin");
			  id=appActivity.userId;
			  if(appActivity.userId!=null)
			  {
				  return !appActivity.userId.equals("");
			  }
			  else
			  {
				  return false;
			  }
		  }
	  }
	  
	  /**
	   * Clears only the stored number, so isPlayerLogin turns false on the phone channel; gameData
	   * and id keep their values.
	   */
	  public void logout()
	  {
		  ShowToast("登出");
		  sPref= appActivity.getSharedPreferences("save", appActivity.MODE_PRIVATE);
      	Editor editor = sPref.edit();
		editor.putString("LastLoginPhoneNumber", "");
		editor.commit();
	  }
	  
	    /**
	     * Raises the download counter, stamps userName and lastDownloadTime, and saves. Afterwards
	     * it hands the record's data to the activity whether the save succeeded or failed; only
	     * success shows a toast.
	     */
	    public void loadSaveDataConfirm(final String userName,final boolean isAuto)
	    {
	    	Debug.Log("存档加载确认:"+userName);
	    	if(gameData==null)
	    	{
	    		ShowToast("没有可以恢复的存档");
				 Debug.Log( "checkLastUploadDataTime current data not exist ");
	    	}
	    	else
	    	{
	    		int downloadTimes=(int)gameData.get("downloadTimes");
	    		String netTime=getNetTime();
	    		// Restarts the count when it already reached 2 or the last download was on an
	    		// earlier day, then increments. For example, 1 today becomes 2, 2 becomes 1, and 1
	    		// from yesterday becomes 1. With 0 the short-circuit skips parsing the empty date,
	    		// and the count becomes 1.
	    		if(downloadTimes==2||(downloadTimes>0&&getDateWithDateString((String)gameData.get("lastDownloadTime")).before(getDateWithDateString(netTime))))
	    		{
	    			downloadTimes=0;
	    		}
	            gameData.put("downloadTimes", ++downloadTimes);
	            gameData.put("userName", userName);
	            gameData.put("lastDownloadTime", netTime);
	            gameData.saveInBackground().subscribe(new Observer<AVObject>() {
			        public void onSubscribe(Disposable disposable) {}
			        public void onNext(AVObject message) {
			        }
			        public void onError(Throwable throwable) {
						// The save is delivered even when the counter update failed to save.
						appActivity.receiveSaveData(gameData.get("data").toString(),isAuto);
						appActivity.destroyProgress();
			        }
			        public void onComplete() {
						appActivity.receiveSaveData(gameData.get("data").toString(),isAuto);
						appActivity.destroyProgress();
						ShowToast("存档加载成功");
			        }
			    });
	    	}
	    }
	    
	    /**
	     * Same counting as loadSaveDataConfirm, but it also passes the stored play time to the
	     * activity and shows no success toast.
	     */
	    public void loadSaveDataConfirm2(final String userName,final boolean isAuto)
	    {
	    	Debug.Log("存档加载确认:"+userName);
	    	if(gameData==null)
	    	{
	    		ShowToast("没有可以恢复的存档");
				 Debug.Log( "checkLastUploadDataTime current data not exist ");
	    	}
	    	else
	    	{
	    		int downloadTimes=(int)gameData.get("downloadTimes");
	    		String netTime=getNetTime();
	    		if(downloadTimes==2||(downloadTimes>0&&getDateWithDateString((String)gameData.get("lastDownloadTime")).before(getDateWithDateString(netTime))))
	    		{
	    			downloadTimes=0;
	    		}
	            gameData.put("downloadTimes", ++downloadTimes);
	            gameData.put("userName", userName);
	            gameData.put("lastDownloadTime", netTime);
	            // Read before the save starts, so both callbacks pass the value from the fetched
	            // record.
	            final int playTime = (int)gameData.get("playTime");
	            gameData.saveInBackground().subscribe(new Observer<AVObject>() {
			        public void onSubscribe(Disposable disposable) {}
			        public void onNext(AVObject message) {
			        }
			        public void onError(Throwable throwable) {
						appActivity.receiveSaveData(gameData.get("data").toString(),isAuto,playTime);
						appActivity.destroyProgress();
			        }
			        public void onComplete() {
						appActivity.receiveSaveData(gameData.get("data").toString(),isAuto,playTime);
						appActivity.destroyProgress();
			        }
			    });
	    	}
	    }
	    
	    
	    /**
	     * Returns the response's Date header formatted as yyyy-MM-dd HH:mm:ss in the device time
	     * zone. It returns null when the URL is malformed or the connection fails; connect and
	     * read each time out after 5000 ms. A response without a Date header gives 0, which
	     * formats as the epoch.
	     */
	    public  String getNetTime(String webUrl) {
	    	 try {
	    	 URL url = new URL(webUrl);
	    	 HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	    	 conn.setReadTimeout(5000);
	    	 conn.setConnectTimeout(5000);
	    	 conn.connect();
	    	 long ld = conn.getDate();
	    	 conn.disconnect();
	    	 Date date = new Date(ld);
	    	 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	    	 return sdf.format(date);
	    	 } catch (MalformedURLException e1) {
	    	 e1.printStackTrace();
	    	 } catch (IOException e1) {
	    	 e1.printStackTrace();
	    	 }
	    	 return null;
	    	 }
	    
	    
	    // tries each server's Date header in turn, falls back to the local clock
	    private String getNetTime() {

	    	 // Holds the last answer; it stays null while every server fails.
	    	 String time = null;

	    	 // Servers are tried in list order, and the first non-null answer is returned, so
	    	 // later ones are contacted only after earlier failures.
	    	 String[] urlList = {"http://www.baidu.com",

	    	 "http://www.taobao.com",

	    	 "http://www.ntsc.ac.cn",

	    	 "http://www.509.cc",

	    	 "http://www.koreafilm.or.kr",

	    	 "http://www.mainsky.de",

	    	 "http://www.yahoo.com"};

	    	 for (String strUrl : urlList) {

	    	 time = getNetTime(strUrl);

	    	 if (time != null) {

	    	 return time;

	    	 }

	    	 }

	    	 // Falls back to the device clock in the same format, so callers can parse the result
	    	 // either way.
	    	 Date date = new Date();

	    	 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	    	 return sdf.format(date);

	    }
	    
	    
	    /**
	     * Returns 0 if the package lookup throws. Callers compare a record's versionCode against
	     * this, so 0 makes any record with a positive code count as newer.
	     */
	    public  int getAppVersionCode(Context ctx) {
	        int versionCode = 0;
	        try {
	            PackageManager packageManager = ctx.getPackageManager();
	            PackageInfo packInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
	            versionCode = packInfo.versionCode;
	        } catch (Exception e) {
	            Log.e("VersionInfo", "Exception", e);
	        }
	        return versionCode;
	    }

	    
	    /**
	     * Returns null if the package lookup throws, and that null is then stored or shown as is.
	     */
	    public  String getAppVersionName(Context ctx) {
	        String appVersionName = null;
	        try {
	            PackageManager packageManager = ctx.getPackageManager();
	            PackageInfo packInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
	            appVersionName = packInfo.versionName;
	        } catch (Exception e) {
	            Log.e("VersionInfo", "Exception", e);
	        }
	        return appVersionName;
	    }
}
