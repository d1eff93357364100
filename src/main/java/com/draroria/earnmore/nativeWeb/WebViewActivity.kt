/*
 * Hosts one in-app browser page that callers open through the companion helper, passing a title, a
 * referer and a start URL as intent extras. onCreate wires the views, configures the WebView and
 * installs the chrome and navigation clients. It loads the start URL only after locateAction has
 * checked the referer and, for one referer prefix, asked for location. The toolbar back button and
 * the hardware back key share lastClickTime, so both need a second press within 2000 ms to leave.
 * A page's file-upload request is parked in uploadMessageAboveL, takePicture opens a
 * camera-or-gallery chooser, and resultLauncher answers and clears that callback.
 */
package com.draroria.earnmore.nativeWeb

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PermissionUtils
import com.draroria.earnmore.R
import com.draroria.earnmore.base.BaseActivity
import com.draroria.earnmore.entity.EventEntity
import com.draroria.earnmore.utils.showToast
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class WebViewActivity : BaseActivity() {
    companion object {
        /**
         * These three keys are written by startActivity and read back in onCreate and the
         * WebViewClient, so renaming one must keep both sides in step.
         */
        const val targetUrl = "targetUrl"
        const val targetTitle = "targetTitle"
        const val targetReferer = "targetReferer"

        /**
         * Each argument defaults to an empty string; a null passed in is stored as is, and the URL
         * and referer reads turn it into an empty string with their ?: fallbacks.
         */
        fun startActivity(
            launchActivity: Activity,
            targetTitle: String? = "",
            targetReferer: String? = "",
            targetUrl: String? = ""
        ) {
            val intent = Intent(launchActivity, WebViewActivity::class.java)
            intent.putExtra(Companion.targetTitle, targetTitle)
            intent.putExtra(Companion.targetReferer, targetReferer)
            intent.putExtra(Companion.targetUrl, targetUrl)
            launchActivity.startActivity(intent)
        }
    }


    /**
     * onCreate sets this to false before the WebViewClient is installed, so onPageFinished always
     * sees it as false.
     */
    private var firstEnter: Boolean = true
    private lateinit var webView: WebView
    private lateinit var nivBack: View
    private lateinit var tvWebTitle: TextView
    private lateinit var tvClose: TextView

    /**
     * The start URL: the back button compares the current URL against it, and onPageFinished
     * clears history on reaching it.
     */
    private var baseUrl: String = ""
    /**
     * Time in ms of the last counted back press, shared by nivBack and onKeyDown; it starts at 0,
     * so the first press always counts as outside the 2000 ms window.
     */
    private var lastClickTime: Long = 0
    /**
     * Holds the pending file-chooser callback from onShowFileChooser until resultLauncher answers
     * it; while it is null, any activity result is ignored.
     */
    private var uploadMessageAboveL: ValueCallback<Array<Uri>>? = null
    /**
     * Absolute path the camera apps were told to write to; resultLauncher falls back to it when
     * the result intent carries no URI.
     */
    private var cameraFilePath: String? = null

    override fun onCreate() {
        webView = findViewById(R.id.webView)
        nivBack = findViewById(R.id.nivBack)
        tvWebTitle = findViewById(R.id.tvWebTitle)
        tvClose = findViewById(R.id.tvClose)
        tvWebTitle.text = intent.getStringExtra(targetTitle)
        baseUrl = (intent.getStringExtra(targetUrl) ?: "")
        firstEnter = false
        // 在首页时需 2 秒内连按两次才退出，否则回到首页
        nivBack.setOnClickListener {
            LogUtils.dTag("webtrace", "url:${webView.url} \n baseUrl:${baseUrl}")
            // This is an exact string match, so a redirect or an added query parameter makes the
            // page count as elsewhere and reloads baseUrl.
            if (webView.url == baseUrl) {
                // With lastClickTime 0, a press at 10000 gives a gap of 10000 > 2000, so a toast
                // shows and 10000 is stored; a press at 11500 gives a gap of 1500 and finishes.
                if (System.currentTimeMillis() - lastClickTime > 2000) {
                    lastClickTime = System.currentTimeMillis()
                    showToast("2秒内再次点击退出")
                } else {
                    finish()
                }
            } else {
                webView.loadUrl(baseUrl)
            }
        }
        tvClose.setOnClickListener {
            finish()
        }
        //初始化webview
        val settings: WebSettings = webView.getSettings()
        settings.javaScriptEnabled = true
        settings.setJavaScriptCanOpenWindowsAutomatically(true)
        settings.allowFileAccess = true
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.useWideViewPort = true
        settings.setSupportMultipleWindows(true)
        settings.defaultTextEncodingName = "utf-8"
        settings.setAppCacheEnabled(true)
        settings.domStorageEnabled = true
        settings.setAppCacheMaxSize(Long.MAX_VALUE)
        // Every load goes to the network and bypasses the cache.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.setWebChromeClient(object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {

                // The prompt is answered later: the coroutine suspends until requestLocation
                // returns. The origin is allowed only if permission was granted, and false for
                // retain means the WebView does not remember the answer.
                launch {
                    callback?.invoke(origin, requestLocation(), false)
                }

            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // When either group is missing, the request starts and false is returned, which
                // tells the WebView this call will not answer filePathCallback; the page must open
                // the chooser again after a grant.
                if (!PermissionUtils.isGranted(
                        "CAMERA",
                        "STORAGE"
                    )
                ) {
                    PermissionUtils.permission(
                        "CAMERA",
                        "STORAGE"
                    )
                        .callback { isAllGranted, granted, deniedForever, denied ->
                            if (deniedForever.size > 0) {
                                val stb = StringBuffer()
                                stb.append("上传图片被拒绝，因为您拒绝了如下权限申请：\n\n")
                                var j = 0
                                while (j <deniedForever.size){
                                    val title = deniedForever[j].split(".").lastOrNull()
                                    when (title) {
                                        "CAMERA" -> stb.append("相机")
                                        "WRITE_EXTERNAL_STORAGE" -> stb.append("写入外部存储")
                                        "READ_EXTERNAL_STORAGE" -> stb.append("读取外部存储")
                                        else -> {}
                                    }
                                    // The comma goes between entries, not after the last one.
                                    if (j != deniedForever.size - 1) {
                                        stb.append(",")
                                    }
                                    j++
                                }

                                showToast(stb.toString())
                            }
                        }
                        .request()
                    return false
                }
                // Stored before the chooser opens so resultLauncher can answer it; a new request
                // replaces one that was never answered.
                uploadMessageAboveL = filePathCallback
                takePicture()
                LogUtils.dTag("webtrace", "走完流程了")
                // Returning true commits the activity to invoking the callback, which
                // resultLauncher does on every non-null result path.
                return true
            }
        })
        webView.setWebViewClient(object : WebViewClient() {
            // Read once when the client is created, from the same extra that locateAction
            // receives.
            var referer: String

            init {
                referer = (intent.getStringExtra(targetReferer) ?: "")
            }

            // The two app schemes go to an external ACTION_VIEW. If no app handles them,
            // startActivity throws and false lets the WebView try the URL itself. All other URLs
            // are reloaded here, and true is returned, so the WebView never navigates on its own.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean {
                LogUtils.dTag("webtrace", "url:${url}  referer:$referer")
                try {

                    if (url.startsWith("weixin://") || url.startsWith("alipays://")) {
                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW
                        intent.data = Uri.parse(url)
                        startActivity(intent)
                        return true
                    }
                } catch (e: java.lang.Exception) {
                    return false
                }
                // contains rather than startsWith, so this text anywhere in the URL, even in a
                // query parameter, sends the stored Referer header.
                if (url.contains("https://wx.tenpay.com")) {
                    val extraHeaders: MutableMap<String, String> = HashMap()
                    extraHeaders["Referer"] = referer
                    view.loadUrl(url, extraHeaders)
                    return true
                } else {
                    view.loadUrl(url)
                }
                return true
            }

            // Clearing history on reaching baseUrl makes it the bottom of the back stack, so
            // canGoBack is false there and onKeyDown falls through to the double-press exit.
            override fun onPageFinished(view: WebView?, url: String?) {
                if (!firstEnter && (url ?: "") == baseUrl) {
                    view?.clearHistory()
                }
                super.onPageFinished(view, url)
            }
        }
        )
        // withContext runs locateAction on Dispatchers.Default, and loadUrl runs only after it
        // returns, including the 3000 ms wait when location is refused.
        launch {
            withContext(Dispatchers.Default){
                locateAction(intent.getStringExtra(targetReferer) ?: "")
            }
            webView.loadUrl(intent.getStringExtra(targetUrl) ?: "")
        }

    }

    /**
     * Only a referer containing the checked prefix triggers the location request; if it is
     * refused, the activity waits 3000 ms and then finishes.
     */
    private suspend fun locateAction(referer: String) {
        if (!referer.contains("https://static.am.xiaojukeji.com")) {
            return
        }
        if (!requestLocation()) {
            delay(3000)
            finish()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_web_view
    }

    /**
     * Back with history steps back. Without history it follows the same 2000 ms rule as nivBack on
     * the shared timestamp: the first press returns false without calling super, and a second
     * press in time goes to super, which closes the activity.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return if (keyCode == KeyEvent.KEYCODE_BACK && !webView.canGoBack()) {
            if (System.currentTimeMillis() - lastClickTime > 2000) {
                lastClickTime = System.currentTimeMillis()
                showToast("2秒内再次点击退出")
                false
            } else {
                super.onKeyDown(keyCode, event)
            }
        } else super.onKeyDown(keyCode, event)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * 利用intent启动相机并将抓取到的图片保存到指定路径
     */
    private fun takePicture() {
        // The photo goes in a MyApp folder under the public Pictures directory, which is created
        // if absent, and is named IMG_ plus the current millis plus .jpg.
        val imageStorageDir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            "MyApp"
        )
        if (!imageStorageDir.exists()) {
            imageStorageDir.mkdirs()
        }
        cameraFilePath =
            imageStorageDir.toString() + File.separator + "IMG_" + System.currentTimeMillis() + ".jpg"
        val cameraIntents: MutableList<Intent> = ArrayList()
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val listCam = packageManager.queryIntentActivities(captureIntent, 0)
        // One explicit capture intent is made per camera activity found, each carrying the
        // FileProvider URI for cameraFilePath and a write grant, so the camera app can fill that
        // file.
        for (res in listCam) {
            val packageName = res.activityInfo.packageName
            val intent = Intent(captureIntent)
            intent.component = ComponentName(res.activityInfo.packageName, res.activityInfo.name)
            intent.setPackage(packageName)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "${this.packageName}.fileprovider", File(cameraFilePath ?: "")))
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            cameraIntents.add(intent)
        }
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "image/*"
        // The gallery picker is the chooser's main intent and the camera intents are offered
        // beside it as initial intents.
        val chooserIntent = Intent.createChooser(i, "选择模式")
        chooserIntent.putExtra(
            Intent.EXTRA_INITIAL_INTENTS,
            cameraIntents.toTypedArray()
        )
        resultLauncher.launch(chooserIntent)
    }

    /**
     * It is registered as a property initializer, during construction and before the activity
     * starts, which registerForActivityResult requires.
     */
    private val resultLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (uploadMessageAboveL == null) {
                return@registerForActivityResult
            }
            if (result.resultCode != RESULT_OK) {
                // Canceling reports null so the page's file input resets, and clearing the field
                // stops a second answer.
                uploadMessageAboveL?.onReceiveValue(null)
                uploadMessageAboveL = null
                return@registerForActivityResult
            }
            var imageUri: Uri? = result.data?.data
            // Camera apps writing to EXTRA_OUTPUT usually return no data URI, so the file at
            // cameraFilePath is used if it exists.
            if (imageUri == null && File(cameraFilePath ?: "").exists()) {
                imageUri = Uri.fromFile(File(cameraFilePath ?: ""))
            }
            if (uploadMessageAboveL != null) {
                // A null imageUri becomes a null array, which tells the WebView nothing was
                // chosen.
                uploadMessageAboveL?.onReceiveValue(imageUri?.let { arrayOf(it) })
                uploadMessageAboveL = null
            }
        }

    override fun onDestroy() {
        super.onDestroy()
        webView.destroy()
    }

    /**
     * Turns PermissionUtils' callback into a suspending Boolean. An existing grant resumes true at
     * once, and both grant paths post a sticky GET_LOCATION event so a subscriber that registers
     * later still gets it.
     */
    suspend fun requestLocation(): Boolean {
        return suspendCoroutine { continuation ->
            if (!PermissionUtils.isGranted("LOCATION")) {
                PermissionUtils.permission("LOCATION")
                    .callback(object : PermissionUtils.SingleCallback {
                        override fun callback(
                            isAllGranted: Boolean,
                            granted: List<String>,
                            deniedForever: List<String>,
                            denied: List<String>
                        ) {
                            // The caller resumes with the grant result before the event is posted.
                            continuation.resume(isAllGranted)
                            if (isAllGranted) {
                                //定位权限开始启动;
                                EventBus.getDefault().postSticky(EventEntity("GET_LOCATION"))
                            }
                        }

                    })
                    .request()
            } else {
                continuation.resume(true)
                //定位权限开始启动;
                EventBus.getDefault().postSticky(EventEntity("GET_LOCATION"))
            }
        }
    }

}
