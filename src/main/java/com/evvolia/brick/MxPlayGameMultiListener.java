/*
 * Bridges a native game layer to Google Play Games sign-in, leaderboards and achievements, and to
 * in-app billing price queries. Native code passes JSON command strings to mxPlayGameMessage,
 * which maps each command to a message id and posts it to handler. The handler then performs the
 * action on its Looper thread, and most of its cases act only when JniMethods reports a network.
 * Results go back as JSON strings through NativeMethods.NativeMxPlayGameMessageEnd, either built
 * directly (login, logout, error) or wrapped by setData (save data, item prices). Sign-in state
 * lives in the account and client fields, which onConnected builds and onDisconnected clears. The
 * host activity must forward onResume, onStop and onActivityResult for silent sign-in, the screen
 * flag and returned results to be handled.
 */
package com.evvolia.brick;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.evvolia.payment.google.IabHelper;
import com.evvolia.payment.google.IabResult;
import com.evvolia.payment.google.Inventory;
import com.evvolia.payment.google.SkuDetails;
import com.evvolia.util.JniMethods;
import com.evvolia.util.NativeMethods;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MxPlayGameMultiListener {
	public static final String TAG = "MxPlayGameMultiListener";
	public static final boolean DEBUG_ON = false;
	/**
	 * Converted with String.valueOf (giving "1175") and passed as the second IabHelper constructor
	 * argument in getItemPriceData.
	 */
	public static final int VAR_GAMEID						= 	1175;
	public static final int VAR_GAMEID_33RULE				= 	99021175;


	/**
	 * Request code for the leaderboard and achievement screens; onActivityResult uses it to
	 * dismiss the spinner and, on result code 10001, to queue a logout.
	 */
	static final int RC_UNUSED = 5001;
	static final int RC_SELECT_PLAYERS = 10000;
	static final int RC_INVITATION_INBOX = 10001;
	static final int RC_WAITING_ROOM = 10002;
	/**
	 * Matched in onActivityResult to read the account returned by the sign-in intent from
	 * startSignInIntent.
	 */
	private static final int RC_SIGN_IN = 9001;
	/**
	 * Values for Message.what, chosen in mxPlayGameMessage and switched on in handler. Although
	 * these are instance fields, each is final with a constant initializer, so Java treats it as a
	 * constant variable and allows it as a case label.
	 */
	public final int MSG_GOOLOGIN = 1101;
	public final int MSG_GOOLOGOUT = 1102;
	public final int MSG_GOOLOGOUT_BACK=1103;
	public final int MSG_GAMESTART = 1301;
	public final int MSG_SENDTOMESSAGE = 1401;
	public final int MSG_SENDBROADMESSAGE = 1402;
	public final int MSG_SENDBROADMESSAGE_UNREACH = 1403;
	public final int MSG_GAMESCENESTART = 1410;
	public final int MSG_REQ_ITEMPRICE = 1420;
	public final int MSG_SET_ITEMPRICE = 1421;
	public final int MSG_PING = 1499;
	public final int MSG_GAMEEND = 1501;
	public final int MSG_CHANGEJAVADATA= 1580;
	public final int MSG_LEADERBOARD = 1610;
	public final int MSG_LEADERBOARD_CHANGE1 = 1611;
	public final int MSG_LEADERBOARD_CHANGE2 = 1612;
	public final int MSG_LEADERBOARD_CHANGE3 = 1613;
	public final int MSG_ACHIEVEMENT = 1710;
	public final int MSG_ACHIEVEMENT_UNLOCK = 1711;
	public final int MSG_INVITE = 1810;
	public final int MSG_INVITE_VIEW = 1820;
	public final int MSG_LOGININVITEOK = 1910;
	public final int MSG_GAMEINVITEOK = 1920;
	
	/**
	 * Keys of the JSON exchanged with native code. The incoming command is read with the literal
	 * "command", which matches PLAYGAME_KEY_COMMAND, and the command arguments are read with
	 * "value" and "subvalue".
	 */
	public static final String PLAYGAME_KEY_COMMAND = "command";
	public static final String PLAYGAME_KEY_DATA = "value";
	public static final String PLAYGAME_KEY_SUB_DATA = "subvalue";
	public static final String PLAYGAME_KEY_RETURN = "ret_code";
	public static final String PLAYGAME_KEY_MESSAGE = "ret_msg";
	/**
	 * Values written under ret_code: success and fail for login and logout replies, and the error
	 * code both for unparseable commands and for onError.
	 */
	public static final String PLAYGAME_VALUE_RETURN_SUCCESS = "0";
	public static final String PLAYGAME_VALUE_RETURN_FAIL = "1";
	public static final String PLAYGAME_VALUE_RETURN_ERROR = "50001";
	public static final String PLAYGAME_GAMEMSG_KEY_MYDATA = "sendmydata";
	public static final String PLAYGAME_GAMEMSG_KEY_SAVEDATA = "sendsavedata";
	public static final String PLAYGAME_GAMEMSG_VALUE = "value";
	
	/**
	 * Key and values of the inner payload that checkSaveData and setItemPriceData build; setData
	 * then nests that payload, as a string, inside an onsetdata message.
	 */
	public static final String PLAYGAME_SETDATA_COMMAND = "setdatacom";
	public static final String PLAYGAME_SETDATA_COMMAND_VALUE_SETSAVEDATA = "setsavedata";
	public static final String PLAYGAME_SETDATA_COMMAND_VALUE_SETMY = "setmy";
	public static final String PLAYGAME_SETDATA_COMMAND_VALUE_SETOPP = "setopp";
	public static final String PLAYGAME_SETDATA_COMMAND_VALUE_CHECKSAVEDATA = "checksavedata";
	public static final String PLAYGAME_SETDATA_COMMAND_VALUE_MYOUTEND ="myoutend";
	public static final String PLAYGAME_SETDATA_COMMAND_VALUE_OPPOUT ="oppout";
	public static final String PLAYGAME_SETDATA_COMMAND_VALUE_SETITEMPRICE ="setitemprice";
	public static final String PLAYGAME_SETDATA_COMMAND_VALUE_GAMESTART ="gamestart";
	public static final String PLAYGAME_SETDATA_COMMAND_VALUE_DISCONNECTROOM ="disconroom";

	public static final String PLAYGAME_SETDATA_SETOPP_KEY_PARTI_ID ="parid";
	public static final String PLAYGAME_SETDATA_SETOPP_KEY_ID ="id";
	public static final String PLAYGAME_SETDATA_SETOPP_KEY_NAME ="name";
	public static final String PLAYGAME_SETDATA_SETOPP_KEY_REALNAME ="realname";
	public static final String PLAYGAME_SETDATA_SETOPP_KEY_VALUE ="value";

	/**
	 * Command names accepted by mxPlayGameMessage or written into outgoing messages; "gamestart"
	 * here matches the text of PLAYGAME_SETDATA_COMMAND_VALUE_GAMESTART.
	 */
	public static final String PLAYGAME_VALUE_COMMAND_GOO_LOGIN = "googlelogin";
	public static final String PLAYGAME_VALUE_COMMAND_GOO_LOGOUT = "googlelogout";
	public static final String PLAYGAME_VALUE_COMMAND_GOO_GAMESTART ="gamestart";
	public static final String PLAYGAME_VALUE_COMMAND_GOO_LEADERBOARD = "googleleaderboard";
	public static final String PLAYGAME_VALUE_COMMAND_GOO_CHANGELEADERBOARD_SINGLE_SURVIVAL_POINT = "changeleaderboard1";
	public static final String PLAYGAME_VALUE_COMMAND_GOO_CHANGELEADERBOARD_SINGLE_STAGE_POINT = "changeleaderboard3";
	public static final String PLAYGAME_VALUE_COMMAND_GOO_CHANGELEADERBOARD_MULTI_WIN_POINT = "changeleaderboard2";
	public static final String PLAYGAME_VALUE_COMMAND_GOO_ACHIVEMENT = "googleachivement";
	public static final String PLAYGAME_VALUE_COMMAND_GOO_UNLOCKACHIVEMENT = "unlockachivement";
	public static final String PLAYGAME_VALUE_COMMAND_GOO_INVITE = "googleinvite";
	public static final String PLAYGAME_VALUE_COMMAND_GOO_INVITE_VIEW = "googleinviteview";
	public static final String PLAYGAME_VALUE_COMMAND_GOO_LEAVEMATCH = "leavematch";
	public static final String PLAYGAME_VALUE_COMMAND_GOO_INVITEED = "googleinviteed";
	public static final String PLAYGAME_VALUE_COMMAND_GOO_INVITEED_PROCOK = "googleinviteedok";
	public static final String PLAYGAME_VALUE_COMMAND_GOO_GCMINVITEED = "gcminviteed";
	public static final String PLAYGAME_VALUE_COMMAND_GOO_GCMINVITEED_PROCOK = "gcminviteedok";
	public static final String PLAYGAME_VALUE_COMMAND_GOO_CHANGEJAVADATA = "changejavadata";
	public static final String PLAYGAME_VALUE_COMMAND_GOO_SENDMESSAGE = "sendmessage";
	public static final String PLAYGAME_VALUE_COMMAND_GOO_ONMESSAGE = "onmessage";
	public static final String PLAYGAME_VALUE_COMMAND_GOO_SENDMESSAGETO = "sendmessageto";
	public static final String PLAYGAME_VALUE_COMMAND_GOO_SENDMESSAGE_UNRELIABLE = "sendmessage_unreliable";
	public static final String PLAYGAME_VALUE_COMMAND_GOO_REQUEST_ITEMPRICE = "reqitemprice";
	public static final String PLAYGAME_VALUE_COMMAND_GOO_SETDATA = "onsetdata";
	public static final String PLAYGAME_VALUE_COMMAND_GOO_ONERROR = "onerror";
	public static final String PLAYGAME_VALUE_COMMAND_GOO_STARTMATCH = "startmatch";

	/**
	 * Host activity, used for sign-in clients, result callbacks, string resources, dialogs and
	 * window flags.
	 */
	public Activity activity;
    /**
     * Starts true, becomes false only in onSignInSucceeded, and returns to true on sign-in
     * failure, on sign-out, or on result code 10001 from a Play Games screen.
     */
    private boolean m_bDisconnected;
    
    /**
     * Built in onConnected and set to null in onDisconnected, so it stays null until the first
     * successful connection.
     */
    public LeaderboardsClient mLeaderboardsClient;
    
    public AchievementsClient mAchievementsClient;


    /**
     * Set by showSpinner and dismissed by dismissSpinner; it is never reset to null, so a later
     * dismiss acts on the last dialog shown.
     */
    private ProgressDialog mProgressDialog;

    private AlertDialog mAlertDialog;
    private String currentSaveName = "mxsaveSnap";


    static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 3;
    /**
     * Created lazily by getItemPriceData and disposed and set to null once setup fails or the
     * inventory query ends; while it is non-null, a new getItemPriceData call does nothing.
     */
    IabHelper mHelper=null;
    boolean bIapHelperSetupOk=false;

    @SuppressWarnings("deprecation")
    public GoogleSignInClient mGoogleSignInClient;
    /**
     * Compared by reference in onConnected so that passing in the same account object again does
     * not rebuild the clients.
     */
    GoogleSignInAccount mSignedInAccount = null;
	
    /**
     * Holds the data last passed to changeSaveData; checkSaveData serializes it with Gson.
     */
    public SaveData	m_saveData = null;
    public AchiveProgressServerData m_progressData = null;

    /**
     * Refreshed from native code on each changeSaveData call.
     */
    public boolean	b_cloudReset = false;

    public int payid = 0;

    public void onStart() {
    }

    /**
     * Clears the keep-screen-on flag that keepScreenOn may have set, so that it does not outlive
     * the visible activity.
     */
    public void onStop() {
    	stopKeepingScreenOn();
    }

    public void onPause() {
    }
    
    /**
     * Only creates the client and state here; no sign-in starts until onResume runs signInSilently
     * or native code sends the login command.
     */
    public MxPlayGameMultiListener(Activity activity) {
        this.activity = activity;
        
        m_saveData = new SaveData();
        m_progressData = new AchiveProgressServerData();
        // Treated as disconnected until a sign-in succeeds.
        m_bDisconnected = true;
        
        mGoogleSignInClient = GoogleSignIn.getClient(activity,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                        .build());

    }


    /** Returns whether the user is currently signed in. */
    public boolean isSignedIn() {
        // Checks only for a cached last-signed-in account, so it can be true before onConnected
        // has built the clients and while offline.
        return (GoogleSignIn.getLastSignedInAccount(activity) != null);
    }

    // Silently sign in if the user has already given consent.
    private void signInSilently() {
        // The listener is bound to the activity; a success goes through onConnected, and any
        // failure goes through onDisconnected, which may report a failed login to native code.
        mGoogleSignInClient.silentSignIn().addOnCompleteListener(activity,
                new OnCompleteListener<GoogleSignInAccount>() {
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            onConnected(task.getResult());
                        }
                        else {
                            onDisconnected();
                        }
                    }
                });
    }

    /**
     * Start a sign in activity. The result is handled in onActivityResult.
     */
    public void startSignInIntent() {
    	// Starts the interactive flow; onActivityResult receives the outcome under RC_SIGN_IN.
    	activity.startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
    }

    /** Sign out. */
    public void signOut() {
        // Without a cached account nothing happens and onDisconnected is not called; the
        // MSG_GOOLOGOUT case still reports the logout through onSignOut.
        if (!isSignedIn()) {
            return;
        }

        // Runs on completion whether or not sign-out succeeded. Because handler calls onSignOut
        // right after signOut, native code first gets a logout success and later, from
        // onSignInFailed, a login-fail message when a network is reported.
        mGoogleSignInClient.signOut().addOnCompleteListener(activity,
                new OnCompleteListener<Void>() {
                    public void onComplete(Task<Void> task) {
                        onDisconnected();
                    }
                });
    }

    /** Shows all the player's leaderboards. */
    public void onShowLeaderboardsRequested() {
    	
    	// On success the returned intent is started under RC_UNUSED, and any exception from
    	// starting it is discarded. On failure handleException shows a dialog.
    	mLeaderboardsClient.getAllLeaderboardsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        try {
                        	
                            activity.startActivityForResult(intent, RC_UNUSED);
                        } catch (Exception e ) {
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {

					@Override
					public void onFailure(Exception e) {
						handleException(e, activity.getString(R.string.leaderboards_exception));
					}
                	
                });
    }

    /** Shows all the player's achievements. */
    public void onShowAchievementsRequested() {
        // Follows the same pattern as the leaderboard screen: success launches under RC_UNUSED,
        // and failure opens an error dialog.
        mAchievementsClient.getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        try {
                            activity.startActivityForResult(intent, RC_UNUSED);
                        } catch (Exception e) {
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {

					@Override
					public void onFailure(Exception e) {
						handleException(e, activity.getString(R.string.achievements_exception));		
					}
                	
                });
    	
    }

    /**
     * Status stays 0 unless the exception is an ApiException. The resource string is formatted
     * with the details text, the status code and the exception, then shown in a dialog with one OK
     * button.
     */
    private void handleException(Exception e, String details) {
        int status = 0;

        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            status = apiException.getStatusCode();
        }

            String message = activity.getString(R.string.status_exception_error, details, status, e);

            new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setNeutralButton(android.R.string.ok, null)
                    .show();

    }

    public void pushAccomplishments(String data) {
        if (!isSignedIn()) {
            return;
        }

    }

    /**
     * If the same account object is passed again, nothing happens, including no second success
     * message to native code.
     */
    public void onConnected(GoogleSignInAccount googleSignInAccount) {
        if (mSignedInAccount != googleSignInAccount) {

            mSignedInAccount = googleSignInAccount;

            // Both clients are built from the new account before anything else reads them.
            mAchievementsClient = Games.getAchievementsClient(activity, googleSignInAccount);
            mLeaderboardsClient = Games.getLeaderboardsClient(activity, googleSignInAccount);

            
            // Forces a reload of the achievement list from the server. The result is only
            // iterated and then released, and nothing is stored.
            mAchievementsClient.load(true).addOnSuccessListener(new OnSuccessListener<AnnotatedData<AchievementBuffer>>() {
				@Override
				public void onSuccess(AnnotatedData<AchievementBuffer> data) {
					AchievementBuffer achievements = data.get();
					
					for (Achievement achievement : achievements)
					{
						achievement.getType();
					}
					achievements.release();
				}
            });
            
            // Called immediately, without waiting for the achievement reload, so native code
            // receives the login success message right away.
            onSignInSucceeded();
        }
    }

    private OnFailureListener createFailureListener(final String details) {
        return new OnFailureListener() {

			@Override
			public void onFailure(Exception e) {
				handleException(e, details);
			}

        };

    }

    private void onDisconnected() {
        // Cleared clients make any later leaderboard call or achievement list in the handler throw.
        // The handler's catch absorbs that. An achievement unlock builds its client again.
        mAchievementsClient = null;
        mLeaderboardsClient = null;
        
        onSignInFailed();
    }
     
    /**
     * Always interactive; the MSG_GOOLOGIN case in handler calls it when JniMethods.checkNet
     * reports a network.
     */
    public void beginUserInitiatedSignIn() {
    	startSignInIntent();
    }

    /**
     * Parses strMsg, reads "command", and posts the matching message id to handler, with any
     * arguments in a Bundle. Each branch has its own catch-all, so a missing or badly typed
     * argument just means nothing is posted. Unknown commands are ignored. The return value is
     * "{}" unless strMsg is not a JSON object or has no "command", in which case it is
     * {"ret_code":"50001"}. Example: {"command":"changeleaderboard1","value":120} posts
     * MSG_LEADERBOARD_CHANGE1 with data 120 and returns "{}".
     */
    public String mxPlayGameMessage( String strMsg ) {

        // Stays empty except on the outer parse error, because no branch writes to it.
        JSONObject json = new JSONObject();

        try {

        	JSONObject msg = new JSONObject(strMsg);
        	String command = msg.getString("command");

        	//----------------------------------------------------------------------- 로그인
        	if( command.equals(PLAYGAME_VALUE_COMMAND_GOO_LOGIN) ) {

        		try{
        			// handler was created with the no-argument Handler constructor, so it is bound
        			// to the Looper of the thread that constructed this object; sendMessage queues
        			// the work there rather than running it on the caller's thread.
        			Message msgHandle = Message.obtain( handler, MSG_GOOLOGIN);
        			handler.sendMessage(msgHandle);
        		}
        		catch (Exception e) {}
        	} //------------------------------------------------------------------------ 로그 아웃
        	else if( command.equals(PLAYGAME_VALUE_COMMAND_GOO_LOGOUT) ) {

	        	try
        		{
					Message msgHandle = Message.obtain( handler, MSG_GOOLOGOUT);
					handler.sendMessage(msgHandle);				
        		} catch(Exception e) {}
        	} //------------------------------------------------------------ 리더보드(전체 리스트)
        	else if( command.equals(PLAYGAME_VALUE_COMMAND_GOO_LEADERBOARD) ) {

	        	try{
	        		// Send message to handler
	        		Message msgHandle = Message.obtain(handler, MSG_LEADERBOARD);
	        		handler.sendMessage(msgHandle);
	        	}
	        	catch (Exception e) {}
        	} //------------------------------------------------------------ 리더보드(1 : 싱글서바이벌 점수 등록)
        	else if( command.equals(PLAYGAME_VALUE_COMMAND_GOO_CHANGELEADERBOARD_SINGLE_SURVIVAL_POINT) ) {

	        	try{
	        		// getInt accepts a JSON number or a numeric string; if "value" is absent it
	        		// throws, the catch below absorbs it, and no score is posted.
	        		int score = msg.getInt("value");

	        		// Send message to handler
	        		Message msgHandle = Message.obtain(handler, MSG_LEADERBOARD_CHANGE1);

	        		Bundle bundle		= new Bundle();
	        		bundle.putInt("data",		score);


	        		msgHandle.setData(bundle);
	        		handler.sendMessage(msgHandle);
	        	}
	        	catch (Exception e) {}	        	
        	} //------------------------------------------------------------ 리더보드(3 : 싱글스테이지 점수 등록)
        	else if( command.equals(PLAYGAME_VALUE_COMMAND_GOO_CHANGELEADERBOARD_SINGLE_STAGE_POINT) ) {

	        	try{
	        		int score = msg.getInt("value");

	        		// Send message to handler
	        		Message msgHandle = Message.obtain(handler, MSG_LEADERBOARD_CHANGE3);

	        		Bundle bundle		= new Bundle();
	        		bundle.putInt("data",		score);


	        		msgHandle.setData(bundle);
	        		handler.sendMessage(msgHandle);
	        	}
	        	catch (Exception e) {}	        	
        	} //------------------------------------------------------------ 리더보드(2 : 멀티 승리 점수 등록)
        	else if( command.equals(PLAYGAME_VALUE_COMMAND_GOO_CHANGELEADERBOARD_MULTI_WIN_POINT) ) {

	        	try{
	        		int score = msg.getInt("value");

	        		// Send message to handler
	        		Message msgHandle = Message.obtain(handler, MSG_LEADERBOARD_CHANGE2);

	        		Bundle bundle		= new Bundle();
	        		bundle.putInt("data",		score);


	        		msgHandle.setData(bundle);
	        		handler.sendMessage(msgHandle);
	        	}
	        	catch (Exception e) {}
        	} 
        	//------------------------------------------------------------------------------ 업적
        	else if( command.equals(PLAYGAME_VALUE_COMMAND_GOO_ACHIVEMENT) ) {

	        	try{
	        		// Send message to handler
	        		Message msgHandle = Message.obtain(handler, MSG_ACHIEVEMENT);
	        		handler.sendMessage(msgHandle);
	        	}
	        	catch (Exception e) {}
        	} //----------------------------------------------------------------------------------------------- 업적 해제
        	else if( command.equals(PLAYGAME_VALUE_COMMAND_GOO_UNLOCKACHIVEMENT) ) {

	        	try{
	        		String data = msg.getString("value");
            		// "subvalue" must be present and numeric; otherwise getInt throws and the
            		// unlock is not posted even though "value" was read.
            		int step	= msg.getInt("subvalue");

	        		// Send message to handler
	        		Message msgHandle = Message.obtain(handler, MSG_ACHIEVEMENT_UNLOCK);

	        		Bundle bundle		= new Bundle();
	        		bundle.putString("kind",	data);
	        		bundle.putInt("step",		step);


	        		msgHandle.setData(bundle);
	        		
	        		
	        		handler.sendMessage(msgHandle);
	        	}
	        	catch (Exception e) {}
        	} //----------------------------------------------------------------------------------------------- 초대
        	else if( command.equals(PLAYGAME_VALUE_COMMAND_GOO_INVITE) ) {

	        	try{
	        		// Send message to handler
	        		Message msgHandle = Message.obtain(handler, MSG_INVITE);
	        		handler.sendMessage(msgHandle);
	        	}
	        	catch (Exception e) {}
        	} //----------------------------------------------------------------------------------------------- 초대 보기
        	else if( command.equals(PLAYGAME_VALUE_COMMAND_GOO_INVITE_VIEW) ) {

	        	try{
	        		// Send message to handler
	        		Message msgHandle = Message.obtain(handler, MSG_INVITE_VIEW);
	        		handler.sendMessage(msgHandle);
	        	}
	        	catch (Exception e) {}
	        	
        	} //----------------------------------------------------------------------------------------------- 초대 로그인시에
        	else if( command.equals(PLAYGAME_VALUE_COMMAND_GOO_GCMINVITEED_PROCOK) ) {

	        	try{
	        		// Send message to handler
	        		Message msgHandle = Message.obtain(handler, MSG_LOGININVITEOK);
	        		handler.sendMessage(msgHandle);
	        	}
	        	catch (Exception e) {}
        	}
        	//----------------------------------------------------------------------------------------------- 초대 게임시에
        	else if( command.equals(PLAYGAME_VALUE_COMMAND_GOO_INVITEED_PROCOK) ) {

	        	try{
	        		// Send message to handler
	        		Message msgHandle = Message.obtain(handler, MSG_GAMEINVITEOK);
	        		handler.sendMessage(msgHandle);
	        	}
	        	catch (Exception e) {}
        	}	//----------------------------------------------------- 아이템 가격 요청
        	else if( command.equals(PLAYGAME_VALUE_COMMAND_GOO_REQUEST_ITEMPRICE )){

	        	try{
	         		// "pids" is read as text holding a JSON array of objects, each with a "pid"
	         		// string. Example: [{"pid":"a"},{"pid":"b"}] gives the list [a, b].
	         		String data		= msg.getString("pids");

	        		// Any element without "pid" throws, which drops the whole request.
	        		JSONArray pidArr = new JSONArray(data);
	        	    ArrayList<String> itemIDList = new ArrayList<String>();
	        	    
	        	    for(int i = 0; i < pidArr.length(); i++)
	        	    	itemIDList.add(pidArr.getJSONObject(i).getString("pid"));

	        		// Send message to handler
	        		Message msgHandle = Message.obtain(handler, MSG_REQ_ITEMPRICE);
		            
		            Bundle bundle		= new Bundle();     
	        		bundle.putStringArrayList("data",		itemIDList);
	        		msgHandle.setData(bundle);
	        		handler.sendMessage(msgHandle);
	        	}
	        	catch (Exception e) {}
        	} //------------------------------------------------------------------------------------------게임 메시지 SENDTO(상대에게)
        	else if(command.equals(PLAYGAME_VALUE_COMMAND_GOO_SENDMESSAGETO)) {


        	} //------------------------------------------------------------------------------------------게임 메시지 SENDALL(모두에게)
        	else if(command.equals(PLAYGAME_VALUE_COMMAND_GOO_SENDMESSAGE)) {

        	} //------------------------------------------------------------- 게임 메시지 SENDALL_UNRELIABLE(모두에게 언리어블하게)
        	else if(command.equals(PLAYGAME_VALUE_COMMAND_GOO_SENDMESSAGE_UNRELIABLE)) {

        	} //------------------------------------------------------------------------------------------ 매치 시작
        	else if(command.equals(PLAYGAME_VALUE_COMMAND_GOO_STARTMATCH)){

	        	try{
	        		// Send message to handler
	        		Message msgHandle = Message.obtain(handler, MSG_GAMESTART);
	        		handler.sendMessage(msgHandle);
	        	}
	        	catch (Exception e) {}
        	} //------------------------------------------------------------------------------------------ 게임 스타트
        	else if( command.equals(PLAYGAME_VALUE_COMMAND_GOO_GAMESTART) ) {

	        	try{
	        		// Send message to handler
	        		Message msgHandle = Message.obtain(handler, MSG_GAMESCENESTART);
	        		handler.sendMessage(msgHandle);
	        	}
	        	catch (Exception e) {}
        	} //------------------------------------------------------------------------------------------- 세이브 데이터 변경
        	else if( command.equals(PLAYGAME_VALUE_COMMAND_GOO_CHANGEJAVADATA) ) {

	        	try{
	        		String data			= msg.getString("value");

	        		// Send message to handler
	        		Message msgHandle = Message.obtain(handler, MSG_CHANGEJAVADATA);

	        		Bundle bundle		= new Bundle();
	        		bundle.putString("msg",		data);


	        		msgHandle.setData(bundle);
	        		handler.sendMessage(msgHandle);
	        	}
	        	catch (Exception e) {}
        	} //------------------------------------------------------------------------------------------- 게임 리브 및 강종시 명령어
        	else if( command.equals("leavematch") ) {

	        	try{
	        		// Send message to handler
	        		Message msgHandle = Message.obtain(handler, MSG_GAMEEND);
	        		handler.sendMessage(msgHandle);
	        	}
	        	catch (Exception e) {}
        	} 
    	}
    	catch (JSONException e) {
            // Only parse failures of strMsg or a missing "command" reach this point; the
            // per-branch catches absorb everything else.
            e.printStackTrace();
            try {
				json.put( PLAYGAME_KEY_RETURN, PLAYGAME_VALUE_RETURN_ERROR );
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
        }
    	
        return json.toString();
    }
	
	/**
	 * Wraps a payload as ret_msg in an onsetdata success message. Example: the payload
	 * {"setdatacom":"setitemprice","value":"{...}"} travels as a string inside
	 * {"command":"onsetdata","ret_code":"0","ret_msg":"..."}, so the receiver decodes JSON twice,
	 * or three times for the price map.
	 */
	public void setData(final String strSetData)
	{
		JSONObject json = new JSONObject();
		try {
			json.put(PLAYGAME_KEY_COMMAND, 		PLAYGAME_VALUE_COMMAND_GOO_SETDATA);
			json.put(PLAYGAME_KEY_RETURN, 		PLAYGAME_VALUE_RETURN_SUCCESS);
			json.put(PLAYGAME_KEY_MESSAGE,		strSetData);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		NativeMethods.NativeMxPlayGameMessageEnd(json.toString());

	}	
	
	/**
	 * Runs each posted action on its Looper thread. The outer catch absorbs every exception, for
	 * example calls on a client that is still null, so one failing message never stops later ones.
	 */
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				switch (msg.what)
				{
				/* LOGIN ******************************************************************************/
				case MSG_GOOLOGIN:
					// Sign-in starts only if a network is found; otherwise onSignInFailed runs,
					// and it replies to native code only when checkNetSilent reports a network.
					if( JniMethods.checkNet()== true) {
						beginUserInitiatedSignIn();
					} else {
						onSignInFailed();
					}
				    break;
				/* LOGOUT *****************************************************************************/
				case MSG_GOOLOGOUT:
					// onSignOut always runs, so native code always gets a logout success; the
					// Google sign-out itself is attempted only with a network.
					if( JniMethods.checkNetSilent()== true) {
						signOut();
						onSignOut();
					} else 
					{
						onSignOut();
					}	
					break;
				// Queued from onActivityResult on result code 10001; here native code is told of
				// the logout before sign-out is attempted.
				case MSG_GOOLOGOUT_BACK:
					onSignOut();
					if( JniMethods.checkNetSilent()== true)
					{
						signOut();
					}
					break;
				/* LEADER BOARDS(전체 리스트보기)******************************************************/
				case MSG_LEADERBOARD:
					if( JniMethods.checkNetSilent()== true) {
						onShowLeaderboardsRequested();
					}
					break;
				/* LEADER BOARDS(리더보드 등록)*********************************************************/
				case MSG_LEADERBOARD_CHANGE1:
					// Leaderboard ids come from string resources. submitScore is not awaited, and
					// a null client throws into the outer catch.
					if( JniMethods.checkNetSilent()== true) {
						int score		= msg.getData().getInt("data");
						mLeaderboardsClient.submitScore(activity.getString(R.string.leaderboard_single_survival_point),score);
					}
					
					break;
				case MSG_LEADERBOARD_CHANGE2:
					if( JniMethods.checkNetSilent()== true) {
						int score		= msg.getData().getInt("data");
						mLeaderboardsClient.submitScore(activity.getString(R.string.leaderboard_multi_win_point),score);
					}

					break;
				case MSG_LEADERBOARD_CHANGE3:
					if( JniMethods.checkNetSilent()== true) {
						int score		= msg.getData().getInt("data");
						mLeaderboardsClient.submitScore(activity.getString(R.string.leaderboard_single_stage_point),score);
					}
					
					break;
				/* ACHIEVEMENT(전체 리스트)*************************************************************/
				case MSG_ACHIEVEMENT:
					if( JniMethods.checkNetSilent()== true) {	
						onShowAchievementsRequested();
					}
					break;
				/* ACHIEVEMENT(업적 미션 달성 하나씩) *************************************************/
				case MSG_ACHIEVEMENT_UNLOCK:
					// Unlocking needs both a network and a cached account. An unknown or missing
					// kind matches none of the names below and is ignored.
					if( JniMethods.checkNetSilent()== true) {
						if (isSignedIn() == true) {
							String data		= msg.getData().getString("kind");
							
							// Maps a null kind to the empty string so that the equals chain below
							// cannot throw.
							if( data == null) 	data	= "";
							// The account can be cached before onConnected has built the clients.
							if (mAchievementsClient == null) mAchievementsClient = Games.getAchievementsClient(activity, GoogleSignIn.getLastSignedInAccount(activity));
							
							// 업적 ID는 리소스에 등록되어 있음
							if(		data.equals("achievement_single_win_1")){
				                    mAchievementsClient.unlock(activity.getString(R.string.achievement_single_win_1));
							}
							else if (data.equals("achievement_single_win_3")){
				                    mAchievementsClient.unlock(activity.getString(R.string.achievement_single_win_3));
							}
							else if (data.equals("achievement_single_win_5")){
				                    mAchievementsClient.unlock(activity.getString(R.string.achievement_single_win_5));
							}
							else if (data.equals("achievement_single_win_10")){
				                    mAchievementsClient.unlock(activity.getString(R.string.achievement_single_win_10));
							}
							else if (data.equals("achievement_single_win_30")){
				                    mAchievementsClient.unlock(activity.getString(R.string.achievement_single_win_30));
							}
							else if (data.equals("achievement_single_win_50")){
				                    mAchievementsClient.unlock(activity.getString(R.string.achievement_single_win_50));
							}
							else if (data.equals("achievement_single_win_100")){
				                    mAchievementsClient.unlock(activity.getString(R.string.achievement_single_win_100));
							}							
							else if (data.equals("achievement_single_star_300")){
				                    mAchievementsClient.unlock(activity.getString(R.string.achievement_single_star_300));
							}														
							else if (data.equals("achievement_single_stage_10block")){
				                    mAchievementsClient.unlock(activity.getString(R.string.achievement_single_stage_10block));
							}							
							else if (data.equals("achievement_single_survival_block_100")){
				                    mAchievementsClient.unlock(activity.getString(R.string.achievement_single_survival_block_100));
							}							
							else if (data.equals("achievement_single_survival_point_1000")){
				                    mAchievementsClient.unlock(activity.getString(R.string.achievement_single_survival_point_1000));
							}
							else if (data.equals("achievement_multi_win_1")){
				                    mAchievementsClient.unlock(activity.getString(R.string.achievement_multi_win_1));
							}
							else if (data.equals("achievement_multi_win_3")){
				                    mAchievementsClient.unlock(activity.getString(R.string.achievement_multi_win_3));
							}
							else if (data.equals("achievement_multi_win_10")){
				                    mAchievementsClient.unlock(activity.getString(R.string.achievement_multi_win_10));
							}
							else if (data.equals("achievement_multi_win_100")){
				                    mAchievementsClient.unlock(activity.getString(R.string.achievement_multi_win_100));
							}
							else if (data.equals("achievement_multi_win_10000")){
				                    mAchievementsClient.unlock(activity.getString(R.string.achievement_multi_win_10000));
							}
						}
					} 
					break;
					
				/* SET ITEM PRICE *********************************************************************/
				case MSG_REQ_ITEMPRICE:
					{
						Bundle ar = msg.getData();
						ArrayList<String> list = ar.getStringArrayList("data");
						getItemPriceData( list );
					}
					
					break;
				
				// Not posted anywhere in this class; the inventory listener calls setItemPriceData
				// directly.
				case MSG_SET_ITEMPRICE:
					{
						Bundle ar = msg.getData();
						String priceList = ar.getString("data");
						setItemPriceData( priceList);
					}
				    break;
				    
				/* Get Data ***************************************************************************/
				case MSG_CHANGEJAVADATA:
					{
						String data = msg.getData().getString("msg");
						
						// Forces a null value to the empty string before it reaches
						// SaveData.setData.
						if( data == null ) 	data = "";
						
	            		changeSaveData(data);
					}
					break;
				}//switch

			}//try
			catch (Exception e) {
			}

			// Runs after every message, including one whose case threw, because the catch above
			// does not return.
			super.handleMessage(msg);
		} //handleMessage

	}; //Handler
	//----------------------------------------------------------------------------------------------------------------

    public void onSignInFailed() {
    	// The flag and spinner are reset before the network check, so both are updated even when
    	// no message is sent.
    	m_bDisconnected = true;
    	
    	dismissSpinner();

		if(!JniMethods.checkNetSilent())
		{
			return;
		}
		
        JSONObject json = new JSONObject();
        try {
			json.put( PLAYGAME_KEY_COMMAND, 		PLAYGAME_VALUE_COMMAND_GOO_LOGIN);
			json.put( PLAYGAME_KEY_RETURN, 		PLAYGAME_VALUE_RETURN_FAIL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        // Reports {"command":"googlelogin","ret_code":"1"} to native code.
        NativeMethods.NativeMxPlayGameMessageEnd(json.toString());



    }
    
    
    public void onSignInSucceeded() {
    	m_bDisconnected = false;
    	
    	dismissSpinner();

		// Offline, the flag is still cleared but native code gets no success message.
		if(!JniMethods.checkNetSilent())
		{
			return;
		}
        JSONObject json = new JSONObject();
        try {
			json.put( PLAYGAME_KEY_COMMAND, 		PLAYGAME_VALUE_COMMAND_GOO_LOGIN);
			json.put( PLAYGAME_KEY_RETURN, 			PLAYGAME_VALUE_RETURN_SUCCESS);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

        NativeMethods.NativeMxPlayGameMessageEnd(json.toString());



    }
    
    /**
     * Unlike the sign-in callbacks, this has no network check and does not dismiss the spinner, so
     * the logout reply is always sent.
     */
    public void onSignOut() {
    	m_bDisconnected = true;
    	
		JSONObject json = new JSONObject();
        try {
			json.put( PLAYGAME_KEY_COMMAND, 		PLAYGAME_VALUE_COMMAND_GOO_LOGOUT);
			json.put( PLAYGAME_KEY_RETURN, 			PLAYGAME_VALUE_RETURN_SUCCESS);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

        NativeMethods.NativeMxPlayGameMessageEnd(json.toString());
    }
    
    /**
     * If message is null, JSONObject.put removes the key instead of storing it, so ret_msg is left
     * out.
     */
    public void onError(int statusCode, String message) {
		dismissSpinner();

        JSONObject json = new JSONObject();
        try {
			json.put( PLAYGAME_KEY_COMMAND, 		PLAYGAME_VALUE_COMMAND_GOO_ONERROR);
			json.put( PLAYGAME_KEY_RETURN, 			PLAYGAME_VALUE_RETURN_ERROR);
			json.put( PLAYGAME_KEY_MESSAGE,			message);	
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        // 구글 플레이 서비스 에러 메시지 전달
        NativeMethods.NativeMxPlayGameMessageEnd(json.toString());
    }
    
    /**
     * Handles two request codes with two separate switches. For RC_SIGN_IN, getResult throws
     * ApiException on failure or cancellation. For RC_UNUSED, the spinner is dismissed and result
     * code 10001 queues a logout.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RC_SIGN_IN:
                Task<GoogleSignInAccount> task =
                        GoogleSignIn.getSignedInAccountFromIntent(data);
        	
                try {
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    // onConnected ends in onSignInSucceeded, which sends the login success.
                    onConnected(account);
                } catch (ApiException apiException) {
                    String message = apiException.getMessage();
                    if (message == null || message.isEmpty()) {
                        // Used when the exception carries no text, so the dialog never appears
                        // empty.
                        message = activity.getString(R.string.signin_other_error);
                    }
                    
                    // Native code is told of the failure before the dialog is shown.
                    onDisconnected();

                    new AlertDialog.Builder(activity)
                            .setMessage(message)
                            .setNeutralButton(android.R.string.ok, null)
                            .show();
                }
                
                break;
        }   
    	switch (requestCode) {
		case RC_UNUSED:
            
			dismissSpinner();
			
			
			if( resultCode == Activity.RESULT_OK ) { //일반적인 종료는 default OK로 떨어짐
			} else if( resultCode == 10001 ) { // 재연결 필요
				try{
					// Send message to handler
		    		Message msgHandle = Message.obtain(handler, MSG_GOOLOGOUT_BACK);
					handler.sendMessage(msgHandle);
				}
				catch (Exception e) {}
				
				// Set right away, while the queued logout message runs later and sets it again in
				// onSignOut.
				m_bDisconnected = true;
			}
			
	        break;
		}
    	if( !JniMethods.checkNetSilent() )
    	{
    	}
    }

    /**
     * Each resume tries a silent sign-in; the reference check in onConnected keeps a repeated
     * account object from rebuilding the clients.
     */
    public void	onResume() {
    	signInSilently();
    }



    
    public void showSpinner() {
    	// The dialog cannot be cancelled by the user.
    	mProgressDialog = ProgressDialog.show(activity, "", "Please Wait", false);   	
    	TimerTask task = new TimerTask(){ public void run(){dismissSpinner();}};
    	// After 10000 ms a new Timer calls dismissSpinner on the timer thread, closing whichever
    	// dialog the field refers to at that moment.
    	new Timer().schedule(task, 10000);
    }

    public void dismissSpinner() {
        // Guards against a call before showSpinner has ever run.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

   
    

    /**
     * Sets the flag to keep this screen on.
     */
    public void keepScreenOn() {
    	activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Clears the flag that keeps the screen on.
     */
    public void stopKeepingScreenOn() {
    	activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
//==================================================================================== DATA(MX은 JNI를 통해 넘김) 	ACHIVEMNET
    
	public void changeSaveData(String strMxData) {
		m_saveData.setData( strMxData );
		
		b_cloudReset = NativeMethods.NativeGetCloudReset();

		if( m_bDisconnected == false ) {
			
		}
	}

	/**
	 * Serializes m_saveData with Gson and sends it under setdatacom checksavedata through setData.
	 * Example: the inner payload is {"setdatacom":"checksavedata","value":"<Gson JSON>"}.
	 */
	public void checkSaveData()
	{
		JSONObject json = new JSONObject();
        
        try {
			String strSaveData = new Gson().toJson( m_saveData );
			
			json.put( PLAYGAME_SETDATA_COMMAND,				PLAYGAME_SETDATA_COMMAND_VALUE_CHECKSAVEDATA );
			json.put( PLAYGAME_KEY_DATA,					strSaveData );
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		setData( json.toString() );
	}
	
	/**
	 * Starts a billing helper only when none exists, then sets it up asynchronously. If setup
	 * fails, the helper is disposed and cleared and native code gets no price reply. If setup
	 * succeeds, product details are queried for arrItemID, and mGotInventoryListener handles the
	 * result.
	 */
	public void getItemPriceData(final ArrayList<String> arrItemID)
	{
		if (mHelper == null)
		{
			mHelper = new IabHelper(activity, String.valueOf(VAR_GAMEID), "0");

			// Disable debug logging.
			mHelper.enableDebugLogging(false);
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {

					if (!result.isSuccess()) {
						bIapHelperSetupOk=false;
				        try {
							if (mHelper != null) {mHelper.dispose();}
						}
				        catch (Exception e1) { }
						mHelper = null;
						return;
					}
					bIapHelperSetupOk=true;

					try {
						// The true argument asks for product details as well as ownership, which
						// is what provides the prices.
						mHelper.queryInventoryAsync(true, arrItemID, mGotInventoryListener);
					} catch (Exception ex) {}
					}

			});
		}
	}
	//Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// On failure the helper is disposed and cleared without any message to native code. On
		// success every product in the inventory's detail map is turned into a productId-to-price
		// entry, for example {"coin_100":"$0.99"}, and sent through setItemPriceData. The finally
		// block then disposes the helper, so the next request builds a fresh one.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				try {
					if (mHelper != null) {mHelper.dispose();}
				}
		        catch (Exception e1) { }
				mHelper = null;
				return;
			}
			
			Intent intent = new Intent(); 
			try {			
				Map<String, SkuDetails> map = inventory.mSkuMap;
				
				JSONObject getJson = new JSONObject();
				
				for( String key : map.keySet() ) {
					
					// getPrice returns the store's formatted price text, not a number.
					getJson.put( key, map.get(key).getPrice() );
					
			   } 
				setItemPriceData(getJson.toString() );
			
			} catch(Exception ex) {
				
			}
			finally {
				try {
					if (mHelper != null) {mHelper.dispose();}
				}
		        catch (Exception e1) { }					
				mHelper = null;						
			}
		}
	};
	
	/**
	 * Wraps the price map JSON string under setdatacom setitemprice and forwards it through
	 * setData.
	 */
	public void setItemPriceData(final String strItemPrice)
	{
		JSONObject json = new JSONObject();
		
		try {
			json.put( PLAYGAME_SETDATA_COMMAND,	PLAYGAME_SETDATA_COMMAND_VALUE_SETITEMPRICE );
			json.put( PLAYGAME_KEY_DATA,		strItemPrice );
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		setData( json.toString() );		
	}
}
