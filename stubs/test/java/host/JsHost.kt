/*
 * Stand-in for the app's JavaScript side and for Android's launcher, used by `./run` and by the
 * tests. The app is started as Android starts it (Robolectric has created the manifest's
 * Application; the launcher activity is started here), then each input line is one thing
 * JavaScript (or the host) does, and each result is reported as one JSON line:
 *   {"call":"Module.method","args":[...]}  a bridge module method or an Expo module function
 *   {"start":{"action":…,"type":…,"data":…,"component":…,"extras":{…}}}  an activity by intent
 *   {"get":"Module.name"}  an Expo module's property or constant, or a bridge module's constant
 *   {"new":"Module.Class","args":[...],"as":"name"}  an Expo module's class, constructed as JavaScript's
 *      `new` does; `call` and `get` then reach its functions and properties as "name.function"
 *   {"view":"Name","props":{…},"as":"name"}  a view made by its view manager in the current activity
 *   {"screenshot":"FILE.png"}  the current activity's window as a PNG
 *   {"edit":{"view":"name","text":…,"selection":[start,end]}}  types into a view that `view` made
 *      and selects, as a user would; prints its text, line count and maximum lines
 * and host actions:
 *   {"inputDevice":"mouse"|"keyboard"|"buttons"}  attaches an input device (buttons: a phone's keys)
 *   {"installActivity":{"component":"pkg/.Cls","action":…,"categories":[…],"schemes":[…]}}  installs
 *      another app's activity (without one, an intent that nothing resolves fails to start)
 *   {"secureSetting":{"name":…,"value":…}}  changes a Settings.Secure value
 *   {"content":{"uri":"content://…","text":…}}  another app's content, readable at that uri
 *   {"copy":{"from":"/a/file","to":"$CACHE/file"}}  copies a file into the app's own folders
 *   {"walls":"FILE.json"}  serves the walls of FILE from the hosts the widgets name (WallsServer)
 *   {"widget":"pkg.Receiver"}  places that widget on the home screen as the launcher does and shows
 *      it in the current window; its texts are printed whenever they change
 *   {"tap":"text"}  taps the shown view with that text, as a user would
 *   {"back":true}  presses Back in the current activity
 *   {"rotate":true}  turns the device: the current activity is recreated for the other orientation
 *   {"shown":true}  prints the texts that the current activity shows
 *   {"receive":"action"}  registers a receiver for that broadcast action in the app, and prints each
 *      broadcast it receives
 *   {"result":{"code":"OK"|"CANCELED","from":"/a/file","video":{"width":…,"height":…},"data":"uri"}}
 *      answers the activity the app started last: writes the file to its output Uri and returns the
 *      code and data
 *   {"document":"/a/file"}  offers the file as another app's document; prints its content Uri
 *   {"clip":"content://…"}  another app copies that content to the clipboard
 *   {"feature":"android.hardware.camera.any"}  gives the device that feature
 *   {"grant":"android.permission.CAMERA"}  grants the app that permission
 *   {"widgetsIdle":true}  ends the widgets' sessions, as Glance ends them once they are idle, and waits
 *      until they have closed
 *   {"microphone":{"from":"/a/sound.aac","duration":ms}}  the sound the microphone picks up
 *   {"server":"echo"}  starts a web server on 127.0.0.1 that echoes each request (EchoServer)
 *   {"uploadServer":{"token":…,"resumable":…,"store":"/a/folder",…}}  starts the upload service
 *      (UploadServer) and prints its host
 *   {"notifications":true}  prints the notifications the app shows
 *   {"media":{"file":"/a/video.mp4","duration":ms,"tracks":["video/avc",…]}}  what the media
 *      framework reads from that file (MediaFiles)
 *   {"on":"Module.event","call":…,"args":[…]}  when that event next comes, JavaScript's listener
 *      makes the call
 *   {"camera":"/a/scene.mp4"}  what the camera films: each recording holds that file's bytes
 *   {"lenses":{"group":[{"id":…,"name":…},…]}}  the lenses the lens service offers in each group
 * In every line, $CACHE stands for the app's cache folder, $RESOLVED for the last string a promise
 * resolved, $SERVER for the web server's address and $UPLOAD_HOST for the upload service's host;
 * "$name", quoted, stands for the id of the object that a `new` line named, as JavaScript passes it.
 * Every call the native side makes into JavaScript is reported as it happens, and so is each
 * service the app starts (which then runs, as on a device) and stops.
 */
package host

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.app.ProgressDialog
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ClipData
import android.content.ClipboardManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.ContentProvider
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.res.Configuration
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.input.InputManager
import android.os.Looper
import android.os.PersistableBundle
import android.provider.MediaStore
import android.provider.Settings
import android.view.InputDevice
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.state.GlanceState
import androidx.startup.AppInitializer
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.belrorix.camerakit.internal.LensCatalog
import com.belrorix.camerakit.support.camerax.CameraXImageProcessorSource
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceManager
import com.facebook.react.uimanager.ReactRoot
import com.facebook.react.bridge.BaseJavaModule
import com.facebook.react.bridge.JsBridge
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.internal.AndroidChoreographerProvider
import com.facebook.react.modules.core.ReactChoreographer
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerModule
import expo.modules.adapters.react.NativeModulesProxy
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.AsyncFunction
import expo.modules.kotlin.jni.JavaScriptObject
import expo.modules.kotlin.jni.ShadowJavaScriptObject
import expo.modules.kotlin.objects.ObjectDefinitionData
import expo.modules.kotlin.sharedobjects.sharedObjectIdPropertyName
import expo.modules.kotlin.types.JSTypeConverter
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

class JsHost(private val out: (String) -> Unit) {

  private val application: Application = RuntimeEnvironment.getApplication()
  private val activities = ArrayList<ActivityController<out Activity>>()
  private val callbacks = HashMap<Int, Pair<String, String>>()
  private val nextCallbackId = AtomicInteger()
  private val nextViewTag = AtomicInteger(1001)
  private var lastOutput = System.nanoTime()
  private var emitted = 0
  private var startLines = 0
  private var walls: WallsServer? = null
  private var wallsRequests = 0
  private var server: EchoServer? = null
  private var uploads: UploadServer? = null
  private var lastStarted: Intent? = null
  private val views = HashMap<String, View>()
  private val objects = HashMap<String, Pair<JavaScriptObject, ObjectDefinitionData>>()
  /** What JavaScript's listeners do once an event next comes (`on` lines), by "Module.event". */
  private val listeners = ConcurrentHashMap<String, JSONObject>()
  /** Expo promises that JavaScript awaits. */
  private val awaiting = AtomicInteger()
  @Volatile private var lastResolved = ""
  private val widgets = LinkedHashMap<Int, String>()
  private val widgetTexts = HashMap<Int, Pair<List<String>, Int>>()
  private val services = LinkedHashMap<String, ServiceController<out Service>>()
  private var widgetFrames: LinearLayout? = null

  /** Held strongly: Expo's AppContext keeps the React context only weakly. */
  private var reactContext: ReactContext? = null
  private var appContext: AppContext? = null

  init {
    // Frames come only as time is advanced below; otherwise each vsync schedules the next at once.
    ShadowChoreographer.setPaused(true)
    AndroidKeyStoreProvider.install()
    shadowOf(application).checkActivities(true)
    JsBridge.setListener(object : JsBridge.Listener {
      override fun onJsCall(module: String, method: String, args: Array<Any?>) {
        emit(JSONObject().put("js", "$module.$method").put("args", toJson(args.toList())))
        // A listener that JavaScript added answers the event as it comes.
        if (method == "emit") listeners.remove("$module.${args.firstOrNull()}")?.let { step(it) }
      }

      override fun onCallback(callbackId: Int, args: ReadableArray) {
        val (label, role) = synchronized(callbacks) { callbacks[callbackId] } ?: ("?" to "callback")
        val values = args.toArrayList()
        val result = when (role) {
          "resolve" -> toJson(values.firstOrNull()).also { if (it is String) lastResolved = it }
          "reject" -> rejection(values.firstOrNull())
          else -> toJson(values)
        }
        emit(JSONObject().put("call", label).put(role, result))
      }
    })
  }

  /** Starts the app from its launcher entry, then runs each line. */
  fun run(lines: List<String>) {
    // Each test starts the app as a new process: FileProvider has cached no folders yet, and neither
    // the libraries that start with the app (WorkManager) nor Glance's stores and sessions are open,
    // nor React Native's frame scheduler.
    (field(FileProvider::class.java, "sCache").get(null) as HashMap<*, *>).clear()
    field(AppInitializer::class.java, "sInstance").set(null, null)
    WorkManagerImpl::class.java.declaredFields.filter { it.type == WorkManagerImpl::class.java }
      .forEach { it.isAccessible = true; it.set(null, null) }
    field(GlanceAppWidgetManager::class.java, "dataStoreSingleton").set(null, null)
    field(GlanceAppWidgetManager::class.java, "appManagerDataStore\$delegate").get(null).let { field(it.javaClass, "INSTANCE").set(it, null) }
    (field(GlanceState::class.java, "dataStores").get(null) as MutableMap<*, *>).clear()
    ShadowMicrophone.sound = null
    MediaFiles.clear()
    CameraXImageProcessorSource.scene = null
    LensCatalog.groups.clear()
    field(ReactChoreographer::class.java, "sInstance").set(null, null)
    ReactChoreographer.initialize(AndroidChoreographerProvider.getInstance())
    val sessions = Class.forName("androidx.glance.session.SessionManagerKt").getMethod("getGlanceSessionManager").invoke(null)
    field(sessions.javaClass, "mutex").set(sessions, Mutex())
    // Android creates the manifest's content providers as the process starts; Robolectric does not.
    val flags = PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA
    application.packageManager.getPackageInfo(application.packageName, flags).providers?.forEach {
      @Suppress("UNCHECKED_CAST")
      Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
    }
    start(application.packageManager.getLaunchIntentForPackage(application.packageName)!!)
    settle()
    expo()
    startLines = emitted
    for (line in lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
      try {
        step(JSONObject(line.replace("\$CACHE", application.cacheDir.path).replace("\$RESOLVED", lastResolved)
          .replace("\$SERVER", server?.url ?: "").replace("\$UPLOAD_HOST", uploads?.host ?: "")
          .let { objects.entries.fold(it) { text, (name, pair) -> text.replace("\"\$$name\"", "${id(pair.first)}") } }))
      } catch (e: Throwable) {
        e.printStackTrace()
        emit(JSONObject().put("error", e.toString()))
      }
      settle()
    }
  }

  private fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }

  private fun step(command: JSONObject) {
    when {
      // Before `call`: an `on` line holds the call that its listener makes.
      command.has("on") -> listeners[command.getString("on")] = JSONObject(command.toString()).apply { remove("on") }
      command.has("call") -> call(command.getString("call"), command.optJSONArray("args") ?: JSONArray())
      command.has("start") -> start(intent(command.getJSONObject("start")))
      command.has("get") -> get(command.getString("get"))
      command.has("new") -> construct(command.getString("new"), command.optJSONArray("args") ?: JSONArray(), command.getString("as"))
      command.has("media") -> MediaFiles.declare(command.getJSONObject("media")).also { emit(JSONObject().put("media", command.getJSONObject("media").getString("file"))) }
      command.has("inputDevice") -> inputDevice(command.getString("inputDevice"))
      command.has("installActivity") -> installActivity(command.getJSONObject("installActivity"))
      command.has("secureSetting") -> command.getJSONObject("secureSetting").let {
        Settings.Secure.putString(application.contentResolver, it.getString("name"), it.get("value").toString())
      }
      command.has("content") -> command.getJSONObject("content").let { content ->
        val bytes = content.getString("text").toByteArray()
        shadowOf(application.contentResolver)
          .registerInputStreamSupplier(Uri.parse(content.getString("uri"))) { bytes.inputStream() }
      }
      command.has("copy") -> command.getJSONObject("copy").let {
        File(it.getString("from")).copyTo(File(it.getString("to")), overwrite = true)
        emit(JSONObject().put("copied", it.getString("to")))
      }
      command.has("view") -> view(command.getString("view"), command.optJSONObject("props") ?: JSONObject(), command.optString("as"))
      command.has("screenshot") -> screenshot(File(command.getString("screenshot")))
      command.has("edit") -> edit(command.getJSONObject("edit"))
      command.has("walls") -> {
        walls?.close()
        walls = WallsServer(JSONObject(File(command.getString("walls")).readText())).start()
        emit(JSONObject().put("walls", command.getString("walls")))
      }
      command.has("server") -> {
        server?.close()
        server = EchoServer { emit(it) }.start()
        emit(JSONObject().put("server", server!!.url))
      }
      command.has("uploadServer") -> {
        uploads?.close()
        uploads = UploadServer(command.getJSONObject("uploadServer")).start()
        emit(JSONObject().put("uploadServer", uploads!!.host))
      }
      command.has("notifications") -> emit(JSONObject().put("notifications", JSONArray(
        shadowOf(application.getSystemService(NotificationManager::class.java)).allNotifications.map {
          JSONObject().put("title", it.extras.getCharSequence(Notification.EXTRA_TITLE))
            .put("text", it.extras.getCharSequence(Notification.EXTRA_TEXT)).put("ongoing", it.flags and Notification.FLAG_ONGOING_EVENT != 0)
        })))
      command.has("widget") -> widget(command.getString("widget"))
      command.has("result") -> result(command.getJSONObject("result"))
      command.has("document") -> document(File(command.getString("document")))
      // Another app copies that content to the clipboard.
      command.has("clip") -> application.getSystemService(ClipboardManager::class.java)
        .setPrimaryClip(ClipData.newUri(application.contentResolver, "clip", Uri.parse(command.getString("clip"))))
      command.has("microphone") -> command.getJSONObject("microphone").let {
        ShadowMicrophone.sound = File(it.getString("from")) to it.getLong("duration")
      }
      command.has("camera") -> CameraXImageProcessorSource.scene = File(command.getString("camera"))
      command.has("lenses") -> command.getJSONObject("lenses").let { groups ->
        for (group in groups.keys()) {
          val lenses = groups.getJSONArray(group)
          LensCatalog.groups[group] = (0 until lenses.length()).map { lenses.getJSONObject(it) }
            .map { LensCatalog.Lens(it.getString("id"), group, it.getString("name")) }
        }
      }
      command.has("feature") -> shadowOf(application.packageManager).setSystemFeature(command.getString("feature"), true)
      command.has("grant") -> shadowOf(application).grantPermissions(command.getString("grant"))
      command.has("tap") -> tap(command.getString("tap"))
      command.has("shown") -> emit(JSONObject().put("shown", JSONArray(
        shownViews(activities.last().get().window.decorView).filterIsInstance<TextView>().map { it.text.toString() })))
      command.has("back") -> activities.last().get().onBackPressed().also { emit(JSONObject().put("back", true)) }
      command.has("rotate") -> activities.last().run {
        val turned = Configuration(get().resources.configuration).apply {
          orientation = if (orientation == Configuration.ORIENTATION_LANDSCAPE) Configuration.ORIENTATION_PORTRAIT else Configuration.ORIENTATION_LANDSCAPE
        }
        configurationChange(turned).visible()
        emit(JSONObject().put("rotate", turned.orientation))
      }
      command.has("receive") -> application.registerReceiver(object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = emit(JSONObject().put("received", describe(intent)))
      }, IntentFilter(command.getString("receive")), Context.RECEIVER_NOT_EXPORTED).also { emit(JSONObject().put("receiving", command.getString("receive"))) }
      // Glance keeps a widget's session while it is in use and ends it once idle; this ends them now.
      command.has("widgetsIdle") -> widgetsIdle()
      else -> throw IllegalArgumentException("Unknown command $command")
    }
  }

  private fun call(name: String, jsonArgs: JSONArray) {
    val (module, function) = name.split(".", limit = 2)
    val args = (0 until jsonArgs.length()).map { fromJson(jsonArgs.get(it)) }
    val expoModule = expo()?.registry?.getModuleHolder(module)
    val (js, definition) = objects[module] ?: (null to null)
    if (js != null) {
      // A class's functions take the object they are called on first, as JSI passes its id.
      val classArgs = arrayOf(id(js), *args.map(::jsiValue).toTypedArray())
      val async = definition!!.asyncFunctions[function] as AsyncFunction?
      if (async != null) {
        awaiting.incrementAndGet()
        val promise = promise(name)
        try {
          async.callUserImplementation(classArgs, promise, expo()!!)
        } catch (e: CodedException) {
          promise.reject(e)
        }
        return
      }
      val result = definition.syncFunctions.getValue(function).call(classArgs, expo())
      emit(JSONObject().put("call", name).put("return", toJson(JSTypeConverter.convertToJSValue(result))))
    } else if (expoModule == null) {
      var answers = false
      JsBridge.callNativeMethod(reactContext(), module, function, args) { role ->
        answers = true
        nextCallbackId.incrementAndGet().also { synchronized(callbacks) { callbacks[it] = name to role } }
      }
      // A method without a callback or promise gives JavaScript nothing back.
      if (!answers) emit(JSONObject().put("call", name).put("return", JSONObject.NULL))
    } else if (expoModule.definition.syncFunctions.containsKey(function)) {
      val result = expoModule.callSync(function, JavaOnlyArray.from(args))
      emit(JSONObject().put("call", name).put("return", toJson(JSTypeConverter.convertToJSValue(result))))
    } else {
      awaiting.incrementAndGet()
      // A call that fails before it has its promise owes nothing.
      runCatching { expoModule.call(function, JavaOnlyArray.from(args), promise(name)) }.onFailure { awaiting.decrementAndGet(); throw it }
    }
  }

  /** A value as JSI hands it to a class's function: objects as maps and arrays as lists. */
  private fun jsiValue(value: Any?): Any? = when (value) {
    is JavaOnlyMap -> value.toHashMap().mapValues { jsiValue(it.value) }
    is JavaOnlyArray -> value.toArrayList().map(::jsiValue)
    else -> value
  }

  /** The promise that JavaScript awaits from the call `name`; it prints how it settles. */
  private fun promise(name: String) = object : Promise {
    override fun resolve(value: Any?) {
      awaiting.decrementAndGet()
      emit(JSONObject().put("call", name).put("resolve", toJson(JSTypeConverter.convertToJSValue(value))))
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
      awaiting.decrementAndGet()
      emit(JSONObject().put("call", name).put("reject", JSONObject().put("code", code).put("message", message)))
    }
  }

  /** Reads an Expo module's property through its getter, or one of its constants; or a bridge module's constant. */
  private fun get(name: String) {
    val (module, key) = name.split(".", limit = 2)
    objects[module]?.let { (js, definition) ->
      val value = definition.properties.getValue(key).getter!!.call(arrayOf(id(js)), expo())
      return emit(JSONObject().put("get", name).put("value", toJson(JSTypeConverter.convertToJSValue(value))))
    }
    val definition = expo()?.registry?.getModuleHolder(module)?.definition
    if (definition == null) {
      val bridgeModule = reactContext().catalystInstance.getNativeModule(module) as? BaseJavaModule
        ?: throw IllegalArgumentException("No module $module")
      emit(JSONObject().put("get", name).put("value", toJson(bridgeModule.constants?.get(key))))
      return
    }
    val getter = definition.properties[key]?.getter
    val value = if (getter != null) getter.call(JavaOnlyArray()) else definition.constantsProvider()[key]
    emit(JSONObject().put("get", name).put("value", toJson(JSTypeConverter.convertToJSValue(value))))
  }

  /**
   * Constructs an Expo module's class as JavaScript's `new` does: the class's constructor makes the
   * native object, which is paired with a new JavaScript object known as `alias`.
   */
  private fun construct(name: String, jsonArgs: JSONArray, alias: String) {
    val (module, className) = name.split(".", limit = 2)
    val appContext = checkNotNull(expo())
    val classData = appContext.registry.getModuleHolder(module)!!.definition.classData.first { it.name == className }
    val native = classData.constructor.call(JavaOnlyArray.from((0 until jsonArgs.length()).map { fromJson(jsonArgs.get(it)) }))
    val js = ShadowJavaScriptObject.create(alias)
    appContext.jsiInterop.registerSharedObject(native!!, js)
    objects[alias] = js to classData.objectDefinition
    emit(JSONObject().put("new", name).put("as", alias).put("id", id(js)))
  }

  /** The id by which JavaScript passes a shared object to native code. */
  private fun id(js: JavaScriptObject) = (Shadow.extract<ShadowJavaScriptObject>(js).properties[sharedObjectIdPropertyName] as Double).toInt()

  private fun inputDevice(kind: String) {
    val device = InputDeviceBuilder.newBuilder().setId(100 + InputDevice.getDeviceIds().size).setName(kind).apply {
      when (kind) {
        "mouse" -> setSources(InputDevice.SOURCE_MOUSE)
        "keyboard" -> setSources(InputDevice.SOURCE_KEYBOARD).setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC)
        "buttons" -> setSources(InputDevice.SOURCE_KEYBOARD).setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC)
        else -> throw IllegalArgumentException("Unknown input device $kind")
      }
    }.build()
    shadowOf(application.getSystemService(InputManager::class.java)).addInputDevice(device)
    emit(JSONObject().put("inputDevice", kind))
  }

  private fun installActivity(json: JSONObject) {
    val component = ComponentName.unflattenFromString(json.getString("component"))!!
    val packageManager = shadowOf(application.packageManager)
    packageManager.addActivityIfNotPresent(component)
    packageManager.addIntentFilterForActivity(component, IntentFilter(json.getString("action")).apply {
      json.optJSONArray("categories")?.let { c -> (0 until c.length()).forEach { addCategory(c.getString(it)) } }
      json.optJSONArray("schemes")?.let { s -> (0 until s.length()).forEach { addDataScheme(s.getString(it)) } }
      json.optJSONArray("types")?.let { t -> (0 until t.length()).forEach { addDataType(t.getString(it)) } }
    })
    emit(JSONObject().put("installed", component.flattenToShortString()))
  }

  /** Makes a view as React Native's UIManager does, through its view manager, with JavaScript's props. */
  private fun view(name: String, props: JSONObject, alias: String) {
    val context = reactContext() as ReactApplicationContext
    val manager = context.getNativeModule(UIManagerModule::class.java)!!.viewManagerRegistry_DO_NOT_USE.get(name)
    val activity = activities.last().get()
    val view = manager.createView(
      nextViewTag.addAndGet(2), ThemedReactContext(context, activity), ReactStylesDiffMap(fromJson(props) as JavaOnlyMap),
      null, JSResponderHandler())
    activity.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    views[alias] = view
    emit(JSONObject().put("view", name).put("as", alias).put("class", view.javaClass.name))
  }

  /** Types text into a view made by `view` and selects part of it, as a user would; prints how it shows. */
  private fun edit(json: JSONObject) {
    val view = views[json.getString("view")] as EditText
    json.optString("text").takeIf { json.has("text") }?.let { view.setText(it) }
    // The user sees the text before selecting in it: it is laid out as the next frame would.
    view.measure(View.MeasureSpec.makeMeasureSpec(view.resources.displayMetrics.widthPixels, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.UNSPECIFIED)
    view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    json.optJSONArray("selection")?.let { view.setSelection(it.getInt(0), it.getInt(1)) }
    emit(JSONObject().put("edited", json.getString("view")).put("text", view.text.toString())
      .put("lines", view.lineCount).put("maxLines", view.maxLines))
  }

  private fun screenshot(file: File) {
    val root = activities.last().get().window.decorView
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    emit(JSONObject().put("screenshot", file.path).put("width", bitmap.width).put("height", bitmap.height))
  }

  /**
   * Answers the activity the app started last, as that app would: writes the file `from` to the
   * intent's output Uri (a video with its `video` width and height), then returns the result code
   * (OK or CANCELED) and the `data` Uri.
   */
  private fun result(json: JSONObject) {
    val request = checkNotNull(lastStarted) { "The app started no activity" }
    json.optString("from").takeIf { it.isNotEmpty() }?.let { from ->
      val output = checkNotNull(request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)) { "No output Uri" }
      application.contentResolver.openOutputStream(output)!!.use { File(from).inputStream().use { input -> input.copyTo(it) } }
      // A video's size, as the media framework would read it from the file.
      json.optJSONObject("video")?.let { video ->
        val source = DataSource.toDataSource(application, output)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, video.getString("width"))
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, video.getString("height"))
      }
    }
    val data = json.optString("data").takeIf { it.isNotEmpty() }?.let { Intent().setData(Uri.parse(it)) }
    val code = if (json.getString("code") == "OK") Activity.RESULT_OK else Activity.RESULT_CANCELED
    shadowOf(activities.last().get()).receiveResult(request, code, data)
    emit(JSONObject().put("result", json.getString("code")))
  }

  /**
   * Offers a file as another app's document (a documents provider's content Uri, with its type,
   * name and size), as a file picker returns it.
   */
  private fun document(from: File) {
    val authority = "org.example.documents"
    if (application.contentResolver.acquireContentProviderClient(authority)?.also { it.close() } == null) {
      // A FileProvider on the app's own paths file serves the documents kept in the cache.
      val info = ProviderInfo(application.packageManager.getProviderInfo(
        ComponentName(application, "com.melritor.padlet.mediapicker.MediaPickerProvider"), PackageManager.GET_META_DATA))
      info.authority = authority
      info.name = "org.example.documents.Documents"
      shadowOf(application.packageManager).addOrUpdateProvider(info)
      Robolectric.buildContentProvider(FileProvider::class.java).create(info)
    }
    val file = File(application.cacheDir, "documents/${from.name}").apply { parentFile!!.mkdirs() }
    from.copyTo(file, overwrite = true)
    emit(JSONObject().put("document", FileProvider.getUriForFile(application, authority, file).toString()))
  }

  /** Places a widget as the launcher does: a new widget id bound to its receiver, which gets APPWIDGET_UPDATE. */
  private fun widget(receiver: String) {
    val component = ComponentName(application.packageName, receiver)
    val id = nextWidgetId.incrementAndGet()
    shadowOf(AppWidgetManager.getInstance(application)).addBoundWidget(id, AppWidgetProviderInfo().apply { provider = component })
    widgets[id] = component.shortClassName.substringAfterLast('.')
    // Robolectric also hands an explicit broadcast to each receiver whose filter takes it; data that
    // no filter takes keeps it to its component, as on a device.
    application.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, Uri.parse("widget:$id"))
      .setComponent(component).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
  }

  /** Shows each placed widget's current view in the current window; prints its texts when they change. */
  private fun showWidgets() {
    if (widgets.isEmpty()) return
    val activity = activities.last().get()
    val frames = widgetFrames?.takeIf { it.context === activity } ?: LinearLayout(activity).also {
      it.orientation = LinearLayout.VERTICAL
      (widgetFrames?.parent as? ViewGroup)?.removeView(widgetFrames)
      activity.addContentView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
      widgetFrames = it
    }
    for ((index, entry) in widgets.entries.withIndex()) {
      val (id, name) = entry
      val view = shadowOf(AppWidgetManager.getInstance(application)).getViewFor(id) ?: continue
      if (frames.childCount <= index) {
        frames.addView(FrameLayout(activity), LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, (200 * activity.resources.displayMetrics.density).toInt()))
      }
      val frame = frames.getChildAt(index) as FrameLayout
      if (view.parent !== frame) {
        (view.parent as? ViewGroup)?.removeView(view)
        frame.removeAllViews()
        frame.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
      }
      val shown = shownViews(view)
      val texts = shown.filterIsInstance<TextView>().map { it.text.toString() }
      val images = shown.count { it is ImageView && it.drawable != null }
      if (texts to images != widgetTexts[id]) {
        widgetTexts[id] = texts to images
        emit(JSONObject().put("widget", name).put("id", id).put("texts", JSONArray(texts)).put("images", images))
      }
    }
  }

  /** Taps the shown view with that text: the nearest view that takes clicks gets the click. */
  private fun tap(text: String) {
    val shown = shownViews(activities.last().get().window.decorView)
    var target: View? = shown.filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }
      ?: throw IllegalArgumentException("No view shows \"$text\"")
    while (target != null && !target.hasOnClickListeners()) target = target.parent as? View
    checkNotNull(target) { "\"$text\" does not take taps" }.performClick()
    emit(JSONObject().put("tapped", text))
  }

  private fun shownViews(view: View): List<View> = if (view.visibility != View.VISIBLE) emptyList()
    else listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { shownViews(group.getChildAt(it)) } } ?: emptyList())

  /**
   * Starts the activity of an intent, as the launcher or another app would; the one below stops. A
   * single-top activity already on top gets the intent instead.
   */
  private fun start(intent: Intent) {
    val info = application.packageManager.resolveActivity(intent, 0)?.activityInfo
      ?: throw IllegalArgumentException("No activity for $intent")
    intent.component = ComponentName(info.packageName, info.name)
    val top = activities.lastOrNull()
    if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && top?.get()?.javaClass?.name == info.name && !top.get().isFinishing) {
      top.newIntent(intent)
      return emit(JSONObject().put("activity", info.name).put("newIntent", true))
    }
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(info.name) as Class<out Activity>
    val below = activities.lastOrNull()
    below?.pause()
    val controller = Robolectric.buildActivity(type, intent).setup()
    below?.stop()
    activities.add(controller)
    emit(JSONObject().put("activity", info.name).put("finishing", controller.get().isFinishing))
  }

  /** Destroys finished activities, as Android does; the one below a finished top resumes. */
  /** Runs each service the app started, as Android does, and ends each that stopped itself. */
  private fun runServices() {
    while (true) {
      val intent = shadowOf(application).nextStartedService ?: break
      val name = intent.component!!.className
      emit(JSONObject().put("service", name.substringAfterLast('.')).put("action", intent.action))
      @Suppress("UNCHECKED_CAST")
      val controller = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
      controller.withIntent(intent).startCommand(0, services.size)
    }
    services.entries.removeAll { (name, controller) ->
      shadowOf(controller.get()).isStoppedBySelf.also {
        if (it) emit(JSONObject().put("service", name.substringAfterLast('.')).put("stopped", true)).also { controller.destroy() }
      }
    }
  }

  private fun closeFinished() {
    val finished = activities.filter { it.get().isFinishing }
    if (finished.isEmpty()) return
    val top = activities.last()
    for (controller in finished) {
      if (controller === top) controller.pause().stop()
      controller.destroy()
      activities.remove(controller)
    }
    if (top in finished) activities.lastOrNull()?.restart()?.resume()
  }

  /**
   * Lets the app's threads and main looper run until nothing more is reported for a while, no
   * progress dialog shows and no Expo promise is pending.
   */
  private fun settle() {
    // A widget's update runs on the app's workers and threads, away from the main looper.
    val quiet = Duration.ofMillis(if (widgets.isEmpty()) 300 else 1000).toNanos()
    val deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos()
    while (System.nanoTime() < deadline) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      closeFinished()
      runServices()
      showWidgets()
      val started = shadowOf(application).nextStartedActivity
      if (started != null) {
        emit(JSONObject().put("started", describe(started)))
        lastStarted = started
        if (started.component?.packageName == application.packageName) start(started)
        continue
      }
      // A progress dialog on screen means the app is still at work (on its own threads).
      val manager = (application as ReactApplication).reactNativeHost.reactInstanceManager
      val working = (ShadowDialog.getLatestDialog() as? ProgressDialog)?.isShowing == true ||
        (manager.hasStartedCreatingInitialContext() && manager.currentReactContext == null) ||
        // So does a React context that a root view has yet to run in (it has no tag until then).
        (field(ReactInstanceManager::class.java, "mAttachedReactRoots").get(manager) as Collection<*>)
          .any { (it as ReactRoot).rootViewTag == 0 && manager.currentReactContext != null } ||
        widgets.keys.any { shadowOf(AppWidgetManager.getInstance(application)).getViewFor(it) == null } ||
        fetching() || uploading() || awaiting.get() > 0
      // Requests to the walls server mean a widget is still loading.
      walls?.requestCount?.takeIf { it != wallsRequests }?.let { wallsRequests = it; lastOutput = System.nanoTime() }
      if (System.nanoTime() - lastOutput > quiet && shadowOf(Looper.getMainLooper()).isIdle && !working) break
      Thread.sleep(5)
    }
  }

  /**
   * Ends the widgets' sessions and waits until each has closed on its worker's thread, as time
   * passes on a device before the next update: one that came sooner would start a session that the
   * closing one then removes.
   */
  private fun widgetsIdle() {
    WorkManager.getInstance(application).cancelAllWork().result.get()
    val manager = field(Class.forName("androidx.glance.session.SessionManagerKt"), "GlanceSessionManager").get(null)
    val sessions = field(manager.javaClass, "scope").get(manager).let { field(it.javaClass, "sessions").get(it) as Map<*, *> }
    val deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos()
    while (sessions.isNotEmpty() && System.nanoTime() < deadline) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      Thread.sleep(5)
    }
  }

  /** Whether the app's native fetch awaits a reply that the web server will give. */
  private fun fetching(): Boolean {
    val held = server?.held?.get() ?: return false
    val client = reactContext().catalystInstance.getNativeModule("PLNativeFetchClient") ?: return false
    return (field(client.javaClass, "httpClient").get(client) as OkHttpClient).dispatcher.runningCallsCount() > held
  }

  /** Whether an upload that the app runs itself awaits replies that the upload service will give. */
  private fun uploading(): Boolean {
    val held = uploads?.held?.get() ?: return false
    val module = expo()?.registry?.getModuleHolder("PadletUploader")?.module ?: return false
    val jobs = (field(module.javaClass, "uploadOperations").get(module) as Map<*, *>).values +
      services.values.flatMap { (field(it.get().javaClass, "activeUploads").get(it.get()) as Map<*, *>).values }
    return held == 0 && jobs.any { (it as Job).isActive }
  }

  private fun reactContext(): ReactContext = reactContext
    ?: (application as ReactApplication).reactNativeHost.reactInstanceManager.currentReactContext
      ?.also { reactContext = it }
    ?: throw IllegalStateException("React context is not up")

  /**
   * The app's Expo AppContext. As expo-modules-core's JavaScript does when it loads, this reads the
   * modules proxy's constants, which installs Expo's JSI context and creates the Expo modules.
   */
  private fun expo(): AppContext? = appContext ?: runCatching {
    (reactContext().catalystInstance.getNativeModule("NativeUnimoduleProxy") as NativeModulesProxy)
      .also { it.constants }
      .kotlinInteropModuleRegistry.appContext
  }.getOrNull()?.also {
    it.jsiInterop.installJSIForTests(it)
    appContext = it
  }

  private fun emit(line: JSONObject) {
    synchronized(this) {
      lastOutput = System.nanoTime()
      emitted++
      out(line.toString().replace("\\/", "/"))
    }
  }

  companion object {
    /** Widget ids are the system's: each is new, whichever test or run places the widget. */
    private val nextWidgetId = AtomicInteger()

    /** Starts the app, runs the lines and returns what they print, the start's own lines left out. */
    fun outputOf(vararg lines: String): List<String> {
      val out = ArrayList<String>()
      val host = JsHost { out.add(it) }
      try {
        host.run(lines.toList())
      } finally {
        host.walls?.close()
        host.server?.close()
        host.uploads?.close()
      }
      return out.drop(host.startLines)
    }

    fun intent(json: JSONObject): Intent = Intent().apply {
      json.optString("action").takeIf { it.isNotEmpty() }?.let { action = it }
      val data = json.optString("data").takeIf { it.isNotEmpty() }?.let(Uri::parse)
      val type = json.optString("type").takeIf { it.isNotEmpty() }
      setDataAndType(data, type)
      json.optString("component").takeIf { it.isNotEmpty() }?.let {
        component = ComponentName.unflattenFromString(it)
      }
      json.optJSONArray("categories")?.let { c -> (0 until c.length()).forEach { addCategory(c.getString(it)) } }
      json.optJSONObject("extras")?.let { extras ->
        extras.keys().forEach { key ->
          when (val value = extras.get(key)) {
            is Boolean -> putExtra(key, value)
            is Int -> putExtra(key, value)
            is Number -> putExtra(key, value.toDouble())
            is JSONObject -> putExtra(key, PersistableBundle().apply {
              value.keys().forEach { putString(it, value.getString(it)) }
            })
            is JSONArray -> putParcelableArrayListExtra(
              key, ArrayList((0 until value.length()).map { Uri.parse(value.getString(it)) }))
            else -> if (key.endsWith("STREAM")) putExtra(key, Uri.parse(value.toString()))
              else putExtra(key, value.toString())
          }
        }
      }
    }

    fun describe(intent: Intent): JSONObject = JSONObject().apply {
      put("action", intent.action)
      put("component", intent.component?.flattenToShortString())
      put("package", intent.`package`)
      put("data", intent.dataString)
      put("type", intent.type)
      intent.extras?.let { extras ->
        put("extras", JSONObject(extras.keySet().associateWith { toJson(extras.get(it)) }))
      }
    }

    fun toJson(value: Any?): Any? = when (value) {
      null -> JSONObject.NULL
      is ReadableMap -> toJson(value.toHashMap())
      is ReadableArray -> toJson(value.toArrayList())
      is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), toJson(v)) } }
      is Iterable<*> -> JSONArray().apply { value.forEach { put(toJson(it)) } }
      is Array<*> -> toJson(value.toList())
      is Intent -> describe(value)
      is Number, is Boolean, is String -> value
      else -> value.toString()
    }

    fun fromJson(value: Any?): Any? = when (value) {
      JSONObject.NULL, null -> null
      is JSONObject -> JavaOnlyMap.of(*value.keys().asSequence().flatMap { sequenceOf(it, fromJson(value.get(it))) }.toList().toTypedArray())
      is JSONArray -> JavaOnlyArray.from((0 until value.length()).map { fromJson(value.get(it)) })
      else -> value
    }

    /** React Native's reject: the error map that PromiseImpl builds, less its native stack. */
    private fun rejection(error: Any?): Any? {
      val map = (error as? ReadableMap)?.toHashMap() ?: (error as? Map<*, *>) ?: return toJson(error)
      return toJson(map.filterKeys { it == "code" || it == "message" || it == "userInfo" })
    }
  }
}
