/*
 * Hosts the Unity player and bridges it to Android features that game scripts call by name:
 * picking or cropping a head image and returning it as Base64 JPEG text, Google Play purchases
 * through GooglePayMgr, device identifiers, clipboard copy and saving images to a gallery folder.
 * Image results reach the game through UnitySendMessage, using an object and method name stored
 * before the pick starts. Key, touch and motion input is swallowed until EnableInput(true) is
 * called. The pay methods need InitPay to have run first, because that is where the GooglePayMgr
 * instance is created. onActivityResult routes each result by request code to either the pay
 * manager or the image flow.
 */
package com.galritec.wlinuo2;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class JanaActivity extends MessagingUnityPlayerActivity
{
    // Request Code
    public static final int REQUEST_CODE_GOOGLE_PAY = 6513312;

    // 拍照相关
    public static final int REQUEST_CODE_PICTURE = 5661880;

    // 权限请求码
    public static final int PERMISSION_REQUEST = 5224254;
    // 所需的全部权限
    private final String[] PERMISSIONS = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Obtained in onCreate; GetNetType, GetSimOperatorName and GetDeviceId all read through it, so
     * they must not run before onCreate.
     */
    private TelephonyManager _tm;

    protected final String TAG = this.getClass().getSimpleName();

    /**
     * Created once, by the first InitPay call, and null until then, so LoadProductList,
     * ConsumeCheckoutPurchase and PayCheckout depend on InitPay having run.
     */
    private GooglePayMgr _googlePayPlugin;

    /**
     * Passed to GooglePayMgr.Init as its debug flag.
     */
    private boolean _debugGooglePay = true;

    /**
     * Starts false, so every key, touch, motion and accessibility event is consumed and withheld
     * from Unity until EnableInput(true) is called.
     */
    private boolean bEnableInput = false;

    //选择头像回调
    private String _pickImageCallbackObj = "";
    /**
     * Together with the object name above, names the Unity target that receives the Base64 image,
     * or an empty string on failure, when onActivityResult finishes the picture flow.
     */
    private String _pickImageCallbackFunc = "";
    /**
     * Single fixed crop target; whether this file exists tells onActivityResult if the crop step
     * has already happened.
     */
    private String _cropImagePath = "";

    /**
     * Set true by the flag match in onCreate or by any onNewIntent, and never cleared; read
     * through GetIsFirebaseOpen.
     */
    private boolean _isFirebaseOpen = false;
    /**
     * Remembers from GetHeadImage whether the pick must pass through the square crop before the
     * image is returned.
     */
    private boolean _isChangeHead = false;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 请求所需权限，结果在 onRequestPermissionsResult
        requestPermissions(PERMISSIONS, PERMISSION_REQUEST);

        _tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // Built once here; GetHeadImage, startPhotoZoom, onActivityResult and BitmapToString all
        // write to or compare against this same path.
        _cropImagePath = getExternalCacheDir() + "/crop.jpg";

        Intent intent = getIntent();

        Log.w(TAG,"intent:"+intent);
        Log.w(TAG,"intent extras:"+intent.getExtras());

        // launched from a notification (NEW_TASK | CLEAR_TOP flags)
        // Matches the flags as printed by Intent.toString(), so a launch with any other flag value
        // leaves _isFirebaseOpen false until onNewIntent sets it.
        if (intent.toString().contains("0x14000000")) {
            _isFirebaseOpen=true;
            Log.w(TAG,"_isFirebaseOpen:"+_isFirebaseOpen);
        }
        Log.i(TAG, "SlActivity onCreate");
    }
    @Override protected void onPause()
    {
        super.onPause();
    }
    @Override protected void onResume()
    {
        super.onResume();
    }
    @Override protected void onDestroy()
    {
        // Destroy is wrapped so that an exception from the pay manager cannot stop super.onDestroy
        // from running.
        try{
            if (_googlePayPlugin != null)
                _googlePayPlugin.Destroy();
        }catch (Exception e){
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override protected void onNewIntent(Intent intent) {
        Log.w(TAG,"onNewIntent firebaseMessage");
        // Any new intent delivered to the running activity counts as a notification open, whatever
        // its flags.
        _isFirebaseOpen=true;
        super.onNewIntent(intent);
    }

    /**
     * Stores the callback target first, because the result only arrives later in onActivityResult.
     * With isChangeHead the pick request carries crop extras for a 1:1, 200x200 crop written to
     * the crop file; otherwise it picks from the external media store images.
     */
    public void GetHeadImage(String CallBackObj,String CallBackFunc,boolean isChangeHead){
        _pickImageCallbackObj = CallBackObj;
        _pickImageCallbackFunc = CallBackFunc;
        _isChangeHead = isChangeHead;

        Intent i = new Intent();
        i.setType("image/*");
        if (isChangeHead){
            i.putExtra("crop", "true");
            // 裁剪框比例
            i.putExtra("scale", true);
            i.putExtra("aspectX", 1);
            i.putExtra("aspectY", 1);
            // 输出图片大小
            i.putExtra("outputX", 200);
            i.putExtra("outputY", 200);
            i.putExtra("return-data",false);
            i.putExtra("output",Uri.fromFile(new File(_cropImagePath)));
        }else {
            i.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        // Both branches use REQUEST_CODE_PICTURE, so onActivityResult tells the crop pass from the
        // pick pass only by whether the crop file exists.
        i.setAction(Intent.ACTION_PICK);
        startActivityForResult(i,REQUEST_CODE_PICTURE);
    }

    /**
     * First reads only the image bounds, then decodes with a sample size that brings the shorter
     * side near 720 pixels, and returns the result as a quality-90 JPEG encoded as Base64 text.
     */
    public String BitmapToString(String path) {
        BitmapFactory.Options options  = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);
        int targetSize = 720;
        int originSize = Math.min(options.outHeight, options.outWidth);

        int sampleSize = 1;
        if(originSize > targetSize){
            // Integer quotient of the shorter side over 720. For a 3000x2000 image, 2000/720.0 is
            // about 2.78, so sampleSize is 2; a shorter side of 720 or less keeps 1.
            sampleSize = (int) (originSize / (targetSize + 0.0f));
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;

        Bitmap bit = BitmapFactory.decodeFile(path, options);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bit.compress(Bitmap.CompressFormat.JPEG, 90, baos);

        // Deletes the crop file once encoded, so the next head change finds no crop file and
        // starts a new crop. A picked gallery image is kept.
        if (path.equals(_cropImagePath) && new File(path).exists()) {
            new File(path).delete();
        }

        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Sends the picked image to a crop activity with the same 1:1, 200x200 settings and the crop
     * file as output. The result comes back under REQUEST_CODE_PICTURE, so onActivityResult runs
     * again and this time finds the crop file.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // Aspect x:y 是裁剪框比例
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // 输出图片大小
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("return-data",false);
        // output 是输出存储路径
        intent.putExtra("output",Uri.fromFile(new File(_cropImagePath)));
        startActivityForResult(intent, REQUEST_CODE_PICTURE);
    }



    /**
     * Delivers szStr to the method szCallbackFunc on the Unity game object szCallbackObj.
     */
    public void InvokeUnity(String szCallbackObj, String szCallbackFunc, String szStr){
        UnityPlayer.UnitySendMessage(szCallbackObj, szCallbackFunc,szStr);
    }

    /**
     * The callback is replaced on every call, but the public key and the GooglePayMgr instance are
     * set only on the first call. Later calls with a different key keep the first one.
     */
    public void  InitPay(String base64EncodedPublicKey, int mode, String extra, String callbackObj, String callbackFunc)
    {
        try {
            // 初始化
            GooglePayMgr.SetCallback(callbackObj, callbackFunc);

            if (_googlePayPlugin == null) {
                GooglePayMgr.base64EncodedPublicKey = base64EncodedPublicKey;
                _googlePayPlugin = new GooglePayMgr();
                _googlePayPlugin.Init(this,_debugGooglePay);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Forwards to the pay manager, which exists only after InitPay.
     */
    private void LoadProductList()
    {
        Log.d(TAG, "LoadProductList");

        _googlePayPlugin.LoadProductList();
    }

    private void ConsumeCheckoutPurchase(String purchaseData)
    {
        Log.d(TAG, "ConsumeCheckoutPurchase:" + purchaseData);

        _googlePayPlugin.ConsumePurchase(purchaseData);
    }

    public void PayCashcard(String siteMid, String productName,  String price, String  currency, String payConfig,String extra, String  orderId, String cardInfo)
    {

    }

    /**
     * Only orderId and payConfig reach MakePurchase; the remaining arguments appear only in the
     * log line.
     */
    public void PayCheckout(String siteMid, String productName, String price, String currency, String payConfig,String extra, String orderId)
    {
        Log.d(TAG, "orderId:" + orderId +" siteMid: " + siteMid +  " currency:" + currency + " price:" + price + "PayConfid:" + payConfig);

        _googlePayPlugin.MakePurchase(orderId, payConfig);
    }

    /**
     * Gates all of the dispatch and on-event overrides below; the game toggles it.
     */
    public void EnableInput(boolean bEnable)
    {
        bEnableInput=bEnable;
    }

    // overide these 6 functions for user input passing to unity
    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Returning true marks the event as handled, so it is dropped before it reaches any view
        // or the Unity player.
        if (!bEnableInput)
            return true;
        else
            return super.dispatchKeyEvent(event);
    }
    @Override public boolean dispatchTouchEvent(MotionEvent ev)
    {
        if (!bEnableInput)
            return true;
        else
            return super.dispatchTouchEvent(ev);
    }
    @Override public boolean dispatchGenericMotionEvent(MotionEvent ev)
    {
        if (!bEnableInput)
            return true;
        else
            return super.dispatchGenericMotionEvent(ev);
    }
    @Override public boolean dispatchKeyShortcutEvent(KeyEvent ev)
    {
        if (!bEnableInput)
            return true;
        else
            return super.dispatchKeyShortcutEvent(ev);
    }
    @Override public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event)
    {
        if (!bEnableInput)
            return true;
        else
            return super.dispatchPopulateAccessibilityEvent(event);
    }
    @Override public boolean dispatchTrackballEvent(MotionEvent ev)
    {
        if (!bEnableInput)
            return true;
        else
            return super.dispatchTrackballEvent(ev);
    }

    // override these onxxx for unity input params

    /** Called when a hardware key is released. */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // When input is enabled, the raw key event goes straight to the Unity player instead of
        // the default Activity handling.
        if (!bEnableInput)
            return true;
        else
            return mUnityPlayer.injectEvent(event);
    }
    /** Called when a hardware key is pressed. */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (!bEnableInput)
            return true;
        else
            return mUnityPlayer.injectEvent(event);
    }
    /** Called when the touch screen is touched. */
    @Override public boolean onTouchEvent(MotionEvent event)
    {
        if (!bEnableInput)
            return true;
        else
            return mUnityPlayer.injectEvent(event);
    }
    /** Called for generic motion events. */
    @Override public boolean onGenericMotionEvent(MotionEvent event)
    {
        if (!bEnableInput)
            return true;
        else
            return mUnityPlayer.injectEvent(event);
    }

    // handles results of the pay flow and of picking/cropping an image
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pay results go to the manager. Because this code is not REQUEST_CODE_PICTURE, they also
        // fall into the else branch below and reach super.onActivityResult.
        if(requestCode ==REQUEST_CODE_GOOGLE_PAY){
            if (_googlePayPlugin != null)
                _googlePayPlugin.DealActivityResult(requestCode,resultCode,data);
        }

        if (requestCode == REQUEST_CODE_PICTURE) {
            try {
                // A cancelled pick or crop returns here, so Unity's callback is not invoked at all
                // for that request.
                if (resultCode == RESULT_CANCELED){
                    return;
                }
                Uri originalUri = data != null ? data.getData() : null; // 获得图片的uri
                String picPath = _cropImagePath;
                String[] proj = { MediaStore.Images.Media.DATA };
                // First pass of a head change: there is no crop file yet, so the picked image goes
                // to the crop activity and this method runs again with the crop result. Once
                // cropping has written the file, control goes to the else branch with picPath
                // still pointing at it.
                if (_isChangeHead && !(new File(picPath).exists())){
                    startPhotoZoom(data.getData());
                    return;
                }else {
                    // A returned URI is resolved to a file path through the media DATA column,
                    // replacing the crop path. With no URI or no cursor, picPath stays the crop
                    // file.
                    if (originalUri != null) {
                        Cursor cursor = this.getContentResolver().query(originalUri, proj, null, null, null);
                        if (cursor != null) {
                            cursor.moveToFirst();
                            picPath = cursor.getString(cursor.getColumnIndex(proj[0]));
                            cursor.close();
                        }
                    }
                }
                Log.d(TAG, picPath);

                // Any failure in decoding or encoding lands in the catch, and Unity gets an empty
                // string.
                InvokeUnity(_pickImageCallbackObj,_pickImageCallbackFunc,BitmapToString(picPath));
            } catch (Exception e) {
                e.printStackTrace();
                InvokeUnity(_pickImageCallbackObj,_pickImageCallbackFunc,"");
            }
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // functions below for getting device ID
    public String GetNetType()
    {
        // Returns the numeric network type constant as decimal text.
        return String.valueOf(_tm.getNetworkType());
    }
    public String GetSimOperatorName()
    {
        return _tm.getSimOperatorName();
    }
    /**
     * Walks the network interfaces, skipping loopback, point-to-point and virtual ones, and
     * returns the first hardware address of at least six bytes as lowercase colon-separated hex.
     * If enumeration fails or nothing matches, it returns all zeros. An interface whose flag check
     * throws is not skipped.
     */
    public String getMAddr() {
        Enumeration<NetworkInterface> interfaces = null;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        if (interfaces == null) {
            return "00:00:00:00:00:00";
        }
        while (interfaces.hasMoreElements()) {
            NetworkInterface ni = interfaces.nextElement();
            try {
                if (ni.isLoopback()||ni.isPointToPoint()||ni.isVirtual()) {
                    continue;
                }
            } catch (SocketException e1) {
                e1.printStackTrace();
            }
            byte[] buffer = null;
            try {
                buffer = ni.getHardwareAddress();
            } catch (SocketException e) {
                e.printStackTrace();
            }
            if (buffer != null && buffer.length > 5) {
                return new StringBuffer().append(parseByte(buffer[0])).append(":")
                        .append(parseByte(buffer[1])).append(":").append(parseByte(buffer[2]))
                        .append(":").append(parseByte(buffer[3])).append(":")
                        .append(parseByte(buffer[4])).append(":").append(parseByte(buffer[5]))
                        .toString();
            }
        }
        return "00:00:00:00:00:00";
    }

    private static String parseByte(byte b){
        // Integer.toHexString sign-extends negative bytes, so only the last two digits are kept:
        // -1 gives ffffffff and then ff, while 10 gives a, padded to 0a.
        String str = "00" + Integer.toHexString(b);
        return str.substring(str.length() - 2);
    }
    public String GetDeviceId()
    {
        return _tm.getDeviceId();
    }
    public String GetAndroidId()
    {
        // Reads ANDROID_ID through Settings.System, using the base context's content resolver.
        return Settings.System.getString(getBaseContext().getContentResolver(), Settings.System.ANDROID_ID);
    }
    public String GetStarryID(){return GetStarryId.getDeviceId(this);}


    // 保存图片到相册

    public boolean SaveImageToGallery(byte[] byteimg,String szName)
    {
        Log.d(TAG,"SaveImageToGallery："+szName);

        // Null or empty data fails early, before any folder is created.
        if(byteimg==null ||byteimg.length==0){
            Log.w(TAG,"SaveImageToGallery data为空！！");
            return false;
        }

        // Images go to a Share folder at the external storage root; mkdir creates only that one
        // level.
        final String albumPath =Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Share";
        File filedir = new File(albumPath);
        //文件不存在，则创建文件夹
        if (!filedir.exists())
        {
            filedir.mkdir();
        }
        //解码图片
        Bitmap bitmap = BitmapFactory.decodeByteArray(byteimg,0,byteimg.length);

        //保存bitmap图片
        File bitmapFile = new File(filedir,szName);
        boolean isSave = false;
        try (FileOutputStream outputStream = new FileOutputStream(bitmapFile)) {
            // The method's return value is this compress result; the explicit flush and close come
            // on top of the close done by try-with-resources.
            isSave = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.flush();
            outputStream.close();
            Uri uri = Uri.fromFile(bitmapFile);
            // The media scan broadcast for the new file is what makes it show up in gallery apps.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return  isSave;
    }

    public void WordCopy(String CopyStr){
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Replaces the primary clip with CopyStr as plain text, under the label data.
        ClipData clip = ClipData.newPlainText("data",CopyStr);
        clipboard.setPrimaryClip(clip);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResult){
        switch (requestCode) {
            case PERMISSION_REQUEST:
                // Stops at the first permission that is not granted; in either case nothing
                // further is done with the result here.
                if (grantResult.length > 0) {
                    for (int result : grantResult) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }
                }
                break;
        }
    }


    /**
     * Lets the game check whether the app was opened from a notification; once set, the value
     * stays true for the rest of the activity's life.
     */
    public boolean GetIsFirebaseOpen(){
        return _isFirebaseOpen;
    }

}
