/*
 * Holds the Compose state for every screen and runs the side effects that the reducers only
 * describe. A UI action goes to a reducer, the returned state is stored, and any IO then runs off
 * the main thread. File reads, hashing and login exchanges run on the single-thread io executor.
 * Update checks run on updateIo. API reads and writes go through the ConnectionManager queue on a
 * shared pool. Results come back through the main Handler before screen state changes.
 * refreshSession rereads the token store after most calls to rebuild the session view, start
 * per-login work and reset update state when the signed-in scope changes.
 */
package com.dalvitro.evorag

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.dalvitro.evorag.access.AccountReducer
import com.dalvitro.evorag.access.AccountState
import com.dalvitro.evorag.access.RecheckOutcome
import com.dalvitro.evorag.access.isAccountPending
import com.dalvitro.evorag.auth.AuthProfile
import com.dalvitro.evorag.auth.BeginResult
import com.dalvitro.evorag.auth.BuildAuthSource
import com.dalvitro.evorag.auth.CallbackResult
import com.dalvitro.evorag.auth.LoginCopy
import com.dalvitro.evorag.auth.RedirectSpec
import com.dalvitro.evorag.auth.RefreshOutcome
import com.dalvitro.evorag.auth.SharedPreferencesStore
import com.dalvitro.evorag.auth.apiBaseFor
import com.dalvitro.evorag.auth.isHttpsUrl
import com.dalvitro.evorag.auth.readAtMost
import com.dalvitro.evorag.library.LibraryPhase
import com.dalvitro.evorag.library.LibraryReducer
import com.dalvitro.evorag.library.LibraryState
import com.dalvitro.evorag.net.AndroidNetworkState
import com.dalvitro.evorag.net.Attempt
import com.dalvitro.evorag.net.ConnectionManager
import com.dalvitro.evorag.net.ConnectionUi
import com.dalvitro.evorag.net.HandlerScheduler
import com.dalvitro.evorag.net.NetworkWatcher
import com.dalvitro.evorag.net.SystemRandomSource
import com.dalvitro.evorag.net.TaskKind
import com.dalvitro.evorag.net.toAttempt
import com.dalvitro.evorag.push.ACTION_OPEN_LIBRARY
import com.dalvitro.evorag.push.DeviceApi
import com.dalvitro.evorag.push.HttpDeviceApi
import com.dalvitro.evorag.push.PushNotifier
import com.dalvitro.evorag.push.PushPolicy
import com.dalvitro.evorag.report.AndroidImageShrinker
import com.dalvitro.evorag.report.AttachNotice
import com.dalvitro.evorag.report.AttachOutcome
import com.dalvitro.evorag.report.ReportAttach
import com.dalvitro.evorag.report.ReportClient
import com.dalvitro.evorag.report.ReportReducer
import com.dalvitro.evorag.report.ReportState
import com.dalvitro.evorag.search.ApiResult
import com.dalvitro.evorag.search.HttpSearchApi
import com.dalvitro.evorag.search.MeInfo
import com.dalvitro.evorag.search.Multipart
import com.dalvitro.evorag.search.Phase
import com.dalvitro.evorag.search.SearchApi
import com.dalvitro.evorag.search.SearchReducer
import com.dalvitro.evorag.search.SearchState
import com.dalvitro.evorag.search.UploadCopy
import com.dalvitro.evorag.search.UploadLimits
import com.dalvitro.evorag.search.UploadPhase
import com.dalvitro.evorag.search.UploadReducer
import com.dalvitro.evorag.search.UploadState
import com.dalvitro.evorag.search.UrlConnectionTransport
import com.dalvitro.evorag.settings.BuildChannel
import com.dalvitro.evorag.settings.PrivacyLink
import com.dalvitro.evorag.settings.SettingsUi
import com.dalvitro.evorag.settings.UpdatePrefsStore
import com.dalvitro.evorag.settings.UpdateSettingsReducer
import com.dalvitro.evorag.settings.UpdateStatus
import com.dalvitro.evorag.shell.BackResult
import com.dalvitro.evorag.shell.Destination
import com.dalvitro.evorag.shell.ShellReducer
import com.dalvitro.evorag.shell.ShellState
import com.dalvitro.evorag.text.UiText
import com.dalvitro.evorag.text.text
import com.dalvitro.evorag.ui.AppActions
import com.dalvitro.evorag.ui.AppRoot
import com.dalvitro.evorag.ui.LibraryActions
import com.dalvitro.evorag.ui.LoginStatus
import com.dalvitro.evorag.ui.ReportActions
import com.dalvitro.evorag.ui.SessionUi
import com.dalvitro.evorag.ui.SettingsActions
import com.dalvitro.evorag.ui.SettingsModel
import com.dalvitro.evorag.ui.theme.EvoTheme
import com.dalvitro.evorag.update.CHECK_INTERVAL_MS
import com.dalvitro.evorag.update.HttpUpdateDeps
import com.dalvitro.evorag.update.ScreenUpdate
import com.dalvitro.evorag.update.UpdateBase
import com.dalvitro.evorag.update.UpdateCheckLog
import com.dalvitro.evorag.update.UpdateInstaller
import com.dalvitro.evorag.update.UpdateNotifier
import com.dalvitro.evorag.update.UpdatePolicy
import com.dalvitro.evorag.update.UpdateRunner
import com.dalvitro.evorag.update.UpdateStatus.Downloaded
import com.dalvitro.evorag.update.isCheckDue
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.Executors

// 화면 = 상태 보관 + effect 실행.
// 액션을 받아 reduce하고 IO를 실행한다.
class MainActivity : ComponentActivity() {
    /**
     * Single worker thread, so attachment reads, hashing, login calls and push calls all run one
     * after another in submission order. It is shut down in onDestroy.
     */
    private val io = Executors.newSingleThreadExecutor()

    // 백그라운드 작업의 결과를 메인 스레드로 되돌리는 핸들러
    private val main = Handler(Looper.getMainLooper())

    /**
     * Each mutableStateOf field here is read by AppRoot inside setContent. Assigning a new value
     * recomposes the UI, so reducers must return new instances and not mutate in place.
     */
    private var shell by mutableStateOf(ShellState())
    /**
     * Passed to ShellReducer.back on every back press. It keeps the timing that decides between
     * navigating, showing the exit hint and exiting.
     */
    private val backExit = BackExitPolicy()
    private var state by mutableStateOf(SearchState())
    private var upload by mutableStateOf(UploadState())
    private var library by mutableStateOf(LibraryState())
    /**
     * Plain field, not Compose state. When set, the next entry to the library destination reloads
     * the list. It is set after a successful upload and on a push tap, and cleared when a load
     * starts or screens are reset.
     */
    private var libraryStale = false
    private var settingsUi by mutableStateOf(SettingsUi())
    private var report by mutableStateOf<ReportState?>(null)
    /**
     * True while the logout confirmation is shown. Both the main actions and the settings actions
     * can raise it. Only the settings onLogout path clears it before logging out.
     */
    private var confirmLogout by mutableStateOf(false)

    // 알림 권한 요청 결과를 설정 상태에 반영한다.
    private val requestNotifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            applySettings(UpdateSettingsReducer.permissionResult(settingsUi, granted))
        }

    // 선택한 파일 Uri. 실제 바이트 읽기는 업로드 시점에 백그라운드에서 한다.
    private var pickedUri: Uri? = null

    private val pickFile =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) {
                pickedUri = uri
                // A new UploadState replaces the old one, so any previous progress, result or
                // error is discarded as soon as another file is picked.
                upload = UploadState(pickedName = displayName(uri))
            }
        }

    /**
     * Scheduled by scheduleHintExpiry and removed in onDestroy. It lets the shell reducer clear
     * the back-to-exit hint once the window has passed.
     */
    private val hintExpired =
        Runnable {
            shell = ShellReducer.hintExpired(shell)
        }

    /**
     * Created on first use, from onResume's kick, the network watcher or the first read. Each API
     * call goes through api() again when it runs, so a token or profile change applies to the next
     * attempt. The probe and onUi callbacks update the connection banner state.
     */
    private val net by lazy {
        // Network work runs on a pool of NET_THREADS = 4, shared by every instance, and results
        // come back through the main handler.
        ConnectionManager(
            scheduler = HandlerScheduler(main),
            network = AndroidNetworkState(applicationContext),
            random = SystemRandomSource,
            runner = netPool,
            deliver = Executor { main.post(it) },
            probe = { api().ping() },
            onUi = { connection = it },
        )
    }

    // 로그인·API 구성 조립은 AppServices 한 곳에서 한다.
    private val tokens by lazy { AppServices.tokens(applicationContext) }
    /**
     * Used for begin/complete/sign-out, token refresh in api() and reportClient(), and the logout
     * URL. Its calls that reach the network are made from io or pool threads here.
     */
    private val login by lazy { AppServices.login(tokens) }
    /**
     * Used only during logout: detach hands back the push token, and unregister removes it on the
     * server.
     */
    private val push by lazy { AppServices.push(applicationContext) }

    /**
     * Written only by ConnectionManager through onUi, and shown by AppRoot as the connection
     * status.
     */
    private var connection by mutableStateOf(ConnectionUi())

    /**
     * Started in onStart and stopped in onStop. A regained network wakes queued work with kick,
     * and a lost network only refreshes the connection state.
     */
    private val networkWatcher by lazy {
        NetworkWatcher(applicationContext, onAvailable = { net.kick() }, onLost = { net.refresh() })
    }

    // 로그인한 프로필 쪽의 API 베이스를 쓴다 — 프로필이 없으면 빈 베이스.
    // 토큰은 호출할 때마다 저장소에서 다시 읽는다.
    private fun api(): SearchApi {
        // A missing or unreadable profile yields an empty base URL, not an exception. Each call
        // builds a new HttpSearchApi, so no client state carries over between requests.
        val profile = runCatching { tokens.profile() }.getOrNull()
        val base = profile?.let { apiBaseFor(it, "https://beta-search.example", "https://alpha-search.example") }.orEmpty()
        return HttpSearchApi(
            baseUrl = base,
            tokenProvider = { runCatching { tokens.load()?.accessToken }.getOrNull() },
            refreshClassified = {
                val outcome = login.refreshClassified()
                // 토큰이 갱신되면 대기 중인 작업을 다시 깨운다.
                if (outcome == RefreshOutcome.REFRESHED) net.kick()
                outcome
            },
        )
    }

    /**
     * The order matters. Session state is rebuilt before the settings and update check read the
     * signed-in scope. Back handling is registered before the content is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        refreshSession()
        // 켜진 알림 선호가 실제 OS 권한과 어긋나면 부트 시 맞춘다.
        settingsUi = UpdateSettingsReducer.reconcile(SettingsUi(update = updatePrefs.load()), notificationsGranted())
        // The reconciled preferences are written back right away, so the stored value matches the
        // OS permission even if the user never opens settings.
        updatePrefs.save(settingsUi.update)
        // 부트 시 1회 확인, 이후 6시간 주기 확인.
        checkUpdate(userInitiated = false)
        // Starts the periodic updateTick. Later ticks repost themselves, and onDestroy removes the
        // pending one.
        main.postDelayed(updateTick, CHECK_INTERVAL_MS)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The current time is passed in, so BackExitPolicy can measure the gap between
                // presses. The reducer returns both the next shell state and what the activity
                // must do.
                val (next, result) = ShellReducer.back(shell, backExit, System.currentTimeMillis())
                shell = next
                when (result) {
                    BackResult.EXIT -> finish()
                    // Restarts the hint expiry timer. A press that exits or navigates leaves any
                    // earlier timer to run out.
                    BackResult.SHOW_HINT -> scheduleHintExpiry()
                    BackResult.NAVIGATED -> Unit
                }
            }
        })

        // 회전은 onCreate를 다시 부른다 — 이미 처리한 리다이렉트를 다시 교환하지 않도록
        if (savedInstanceState == null) {
            // Both handlers also clear the part of the intent they consume. Together with this
            // check, a recreated activity does not replay an already handled redirect or push tap.
            handleRedirect(intent)
            handlePushTap(intent)
        }

        // These lambdas capture the activity, not the state values. Each action reads the latest
        // Compose state when invoked.
        val actions = AppActions(
            onSearch = { q -> search(q) },
            onLogin = { selected -> startLogin(selected) },
            onLogout = { confirmLogout = true },
            onPickFile = { pickFile.launch(arrayOf("*/*")) },
            onUpload = { title -> startUpload(title) },
            onSelect = { destination -> select(destination) },
            onLoadMore = { loadMore() },
            onRecheck = { recheckAccount() },
            onCancelQueued = { net.cancelQueued() },
        )
        val libraryActions = LibraryActions(
            onLoadMore = { loadMoreLibrary() },
            onAskDelete = { doc -> library = LibraryReducer.askDelete(library, doc) },
            onConfirmDelete = { confirmDelete() },
            onCancelDelete = { library = LibraryReducer.cancelDelete(library) },
        )
        // onDownloadUpdate and onCheckUpdate both run a user-started check. Whether that check
        // also downloads is left to UpdatePolicy.options with userInitiated true.
        val settingsActions = SettingsActions(
            onAutoDownload = { on -> applySettings(UpdateSettingsReducer.toggleAutoDownload(settingsUi, on)) },
            onAutoInstall = { on -> applySettings(UpdateSettingsReducer.toggleAutoInstall(settingsUi, on)) },
            onNotify = { on -> toggleNotify(on) },
            onOpenNotificationSettings = { openNotificationSettings() },
            onInstallUpdate = { installUpdate() },
            onCheckUpdate = { checkUpdate(userInitiated = true) },
            onDownloadUpdate = { checkUpdate(userInitiated = true) },
            onLogout = { confirmLogout = false; logout() },
            onAskLogout = { confirmLogout = true },
            onCancelLogout = { confirmLogout = false },
            onOpenPrivacy = { privacyUrl().takeIf(String::isNotEmpty)?.let { openBrowser(it) } },
            report = ReportActions(
                onOpen = { report = ReportReducer.open(UUID.randomUUID().toString()) },
                onKind = { k -> report = report?.let { ReportReducer.kind(it, k) } },
                onBody = { form -> report = report?.let { ReportReducer.form(it, form) } },
                onPick = { uris -> attachPicked(uris) },
                onSend = { sendReport() },
                onClose = { report = null },
                onRemoveImage = { id -> report = report?.let { ReportReducer.removeImage(it, id) } },
            ),
        )

        // Everything passed to AppRoot is read from Compose state or recomputed here.
        // canInstallNow runs a file-existence check on each recomposition of this block.
        setContent {
            EvoTheme {
                AppRoot(
                    shell = shell,
                    session = session,
                    account = account,
                    search = state,
                    upload = upload,
                    library = library,
                    libraryActions = libraryActions,
                    settings = SettingsModel(
                        ui = settingsUi,
                        channel = channel,
                        updateStatus = updateShown.status,
                        updateVersion = updateShown.version,
                        canInstall = canInstallNow(),
                        canDownloadNow = channel == BuildChannel.DEV && updateShown.status == UpdateStatus.AVAILABLE,
                        updateNote = updateNote,
                        reportAvailable = isHttpsUrl("https://alpha-dispatch.example/mcp/bugs"),
                        report = report,
                        appVersion = BuildConfig.VERSION_NAME,
                        versionLabel = stringResource(R.string.rag_about_version_detail, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE),
                        privacyUrl = privacyUrl(session.profile),
                        confirmLogout = confirmLogout,
                        me = meInfo,
                    ),
                    settingsActions = settingsActions,
                    versionLabel = stringResource(R.string.common_settings_version, BuildConfig.VERSION_NAME),
                    actions = actions,
                    connection = connection,
                )
            }
        }
    }

    // 화면이 보이는 동안만 네트워크 변화를 듣는다.
    override fun onStart() {
        super.onStart()
        // Paired with onStop, so network callbacks are registered only while the activity is
        // visible.
        networkWatcher.start()
    }

    override fun onStop() {
        networkWatcher.stop()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Covers resumes after long pauses. The periodic tick alone could leave a check overdue,
        // for example if the process was stopped. isCheckDue compares the last recorded check time
        // with now.
        if (isCheckDue(updateLog.lastChecked(), System.currentTimeMillis())) {
            checkUpdate(userInitiated = false)
        }
        // Wakes queued network work each time the screen returns.
        net.kick()
        // 계정 미승인 상태라면 복귀 시 접근을 조용히 다시 확인한다.
        if (account.pending && !account.rechecking && runCatching { tokens.hasToken() }.getOrDefault(false)) recheckAccount()
    }

    // 채널별 설치 가능 조건 — 내려받은 파일이 실제로 있어야 한다.
    private fun canInstallNow(): Boolean =
        UpdatePolicy.canInstall(channel, updateResult, (updateResult as? Downloaded)?.path?.let { File(it).isFile } == true)

    // 개인정보처리방침 = 로그인 계정이 속한 쪽의 문서 호스트.
    private fun privacyUrl(selected: AuthProfile? = runCatching { tokens.profile() }.getOrNull()): String =
        PrivacyLink.urlFor(selected, "https://alpha-docs.example/privacy/", "https://beta-docs.example/privacy/").orEmpty()

    // 갱신 확인의 범위 = 로그인한 계정이 속한 쪽.
    private fun currentUpdateScope(): AuthProfile = UpdateBase.effective(runCatching { tokens.profile() }.getOrNull())

    /**
     * An unknown or missing scope yields an empty base. UpdatePolicy.options then decides whether
     * that means no check, and a null options value is shown as NO_BASE_URL.
     */
    private fun updateBaseFor(scope: AuthProfile?): String =
        UpdateBase.baseFor(scope, "https://alpha-download.example", "https://beta-download.example").orEmpty()

    private fun checkUpdate(userInitiated: Boolean) {
        // 시작 범위를 기억해 둔다 — 확인 도중 범위가 바뀌면 결과를 버리고 다시 확인한다.
        val scope = currentUpdateScope()
        // Recorded even when the check then bails out. onUpdateScopeMaybeChanged compares against
        // this value.
        updateScope = scope
        val options = UpdatePolicy.options(updateBaseFor(scope), channel, settingsUi.update, BuildConfig.VERSION_NAME, userInitiated)
        if (options == null) {
            updateShown = ScreenUpdate(UpdateStatus.NO_BASE_URL)
            return
        }
        // Main-thread guard against overlapping checks. A second request while one runs is
        // dropped, not queued.
        if (updateRunning) return
        updateRunning = true
        updateNote = null
        updateShown = ScreenUpdate(UpdateStatus.CHECKING)
        updateLog.markChecked(System.currentTimeMillis()) // 체크를 건 순간 기록 — 결과가 실패여도 남는다
        updateIo.execute {
            // The runner is given a clear action for its dependencies and a callback. The callback
            // posts DOWNLOADING to the main thread when a download phase begins.
            val status = UpdateRunner(updateDeps) { updateDeps.clear() }.run(options) {
                main.post { updateShown = ScreenUpdate(UpdateStatus.DOWNLOADING) }
            }
            main.post {
                // Cleared before the scope test, so the recursive checkUpdate below is not
                // rejected by the running guard.
                updateRunning = false
                // 확인 도중 범위가 바뀌었으면 이 결과를 버리고 새 범위로 다시 확인한다.
                if (UpdateBase.scopeChanged(scope, currentUpdateScope())) {
                    checkUpdate(userInitiated = false)
                    return@post
                }
                onUpdateResult(status)
            }
        }
    }

    /**
     * updateResult keeps the raw status needed for installing (the downloaded path and version).
     * updateShown is only its screen form.
     */
    private fun onUpdateResult(status: com.dalvitro.evorag.update.UpdateStatus) {
        updateResult = status
        updateShown = UpdatePolicy.toScreen(status)
        // 알릴 버전이 있으면 한 번만 알리고 기록한다.
        val notifyVersion = UpdatePolicy.notifyVersion(status, settingsUi.update, notificationsGranted(), updateLog.lastNotified())
        if (notifyVersion != null) {
            // autoDownloaded tells the notifier whether the file is already on disk, which is true
            // only when the status is Downloaded.
            UpdateNotifier.show(this, notifyVersion, autoDownloaded = status is Downloaded)
            updateLog.markNotified(notifyVersion)
        }
        // 자동 설치는 한 버전에 한 번만 시도한다.
        val downloadedNow = status as? Downloaded
        // Example: if version X was downloaded and auto-install was tried, a later check returning
        // Downloaded X again does not reopen the installer. A new version, or a scope change that
        // clears autoInstallTried, allows one more try.
        if (downloadedNow != null && UpdatePolicy.shouldAutoInstall(channel, settingsUi.update, status)
            && autoInstallTried != downloadedNow.version
        ) {
            autoInstallTried = downloadedNow.version
            installUpdate()
        }
    }

    // 자동 설치를 이미 시도한 버전
    private var autoInstallTried: String? = null

    /**
     * The cast on the next line holds only because canInstallNow is false unless updateResult is a
     * Downloaded whose file exists. Keep that check first.
     */
    private fun installUpdate() {
        if (!canInstallNow()) return
        val path = (updateResult as Downloaded).path
        // The outcome becomes a note under the update controls. A successful open clears any
        // earlier note.
        updateNote = when (UpdateInstaller.open(this, path)) {
            UpdateInstaller.Result.OPENED -> null // 설치 화면이 열림 — 더 보여줄 말 없음
            UpdateInstaller.Result.NEEDS_PERMISSION -> text(R.string.rag_update_install_permission)
            UpdateInstaller.Result.FAILED -> text(R.string.rag_update_install_failed)
        }
    }

    /**
     * Below API 33 (TIRAMISU) this is always true. There the permission check is not consulted.
     */
    private fun notificationsGranted(): Boolean =
        // 13+에서만 런타임 권한이 필요하다.
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    // 선호를 즉시 반영하고 저장한다.
    private fun applySettings(next: SettingsUi) {
        // Every settings change goes through here. Screen state and storage are updated together,
        // and the permission launcher callback uses the same path.
        settingsUi = next
        updatePrefs.save(settingsUi.update)
    }

    /**
     * The preference is saved before the permission answer arrives. The launcher callback then
     * runs permissionResult to adjust it to the actual grant.
     */
    fun toggleNotify(on: Boolean) {
        val (next, needsPermission) = UpdateSettingsReducer.toggleNotify(settingsUi, on, notificationsGranted())
        applySettings(next)
        // 권한이 필요하면 OS 대화상자를 요청한다(결과는 launcher로 돌아온다).
        if (needsPermission) requestNotifications.launch(android.Manifest.permission.POST_NOTIFICATIONS)
    }

    fun openNotificationSettings() {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        try {
            // Opens this app's notification settings page. It is used when the permission can no
            // longer be requested in-app.
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // 설정 화면을 열 수 없으면 할 게 없다
        }
    }

    // 버그 보고 클라이언트 — 토큰은 호출 시점에 다시 읽는다.
    private fun reportClient(): ReportClient =
        ReportClient(
            url = "https://alpha-dispatch.example/mcp/bugs",
            transport = UrlConnectionTransport,
            tokenProvider = { runCatching { tokens.load()?.accessToken }.getOrNull() },
            refreshToken = { login.refresh() },
            appVersion = BuildConfig.VERSION_NAME,
            osName = "Android ${Build.VERSION.RELEASE}",
        )

    // 첨부 읽기/축소는 io에서, 결과 적용만 main에서.
    fun attachPicked(uris: List<Uri>) {
        // Files are read and shrunk one after another on the io thread. Outcomes keep the order of
        // the picked Uris.
        io.execute {
            val outcomes = uris.map { uri ->
                val bytes = readPicked(uri)
                if (bytes == null) {
                    // 읽기 실패·한도 초과
                    AttachOutcome.Rejected(AttachNotice.TOO_LARGE)
                } else {
                    // Each readable file is handed to ReportAttach.prepare with its display name
                    // and the Android shrinker. A missing stream, a read error or exceeding
                    // MAX_READ_BYTES gives null and is reported as TOO_LARGE.
                    ReportAttach.prepare(pickedName(uri), bytes, AndroidImageShrinker)
                }
            }
            // If the report sheet was closed while reading, report is null and the outcomes are
            // dropped.
            main.post { report = report?.let { ReportReducer.attach(it, outcomes) } }
        }
    }

    // 24MiB까지만 읽는다 — 넘으면 null.
    private fun readPicked(uri: Uri): ByteArray? = runCatching {
        // Counts bytes before writing each chunk. As soon as the running total passes
        // ReportAttach.MAX_READ_BYTES, reading stops and no oversized array is built. With
        // 8192-byte reads, at most one extra chunk is read past the limit.
        contentResolver.openInputStream(uri)?.use { input ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            var total = 0
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                total += n
                if (total > ReportAttach.MAX_READ_BYTES) return@use null
                out.write(buf, 0, n)
            }
            out.toByteArray()
        }
    }.getOrNull()

    private fun pickedName(uri: Uri): String {
        val queried =
            runCatching {
                contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            }.getOrNull()
        // A blank or unavailable display name falls back to "image", so every attachment has a
        // name.
        return queried?.takeIf { it.isNotBlank() } ?: "image"
    }

    // 진입 게이트 = ReportReducer.start — 게이트가 닫혀 있으면 무동작.
    fun sendReport() {
        val current = report ?: return
        // ReportReducer.start returns the same instance when sending is not allowed. This identity
        // check, not equality, is the signal.
        val started = ReportReducer.start(current)
        if (started === current) return // 게이트 닫힘
        report = started
        io.execute {
            // A new ReportClient is built per send. The access token is read when the request is
            // made, and a refresh can happen through login.refresh.
            val r = reportClient().send(
                kind = started.kind,
                title = started.title,
                body = started.body,
                dedupKey = started.dedupKey,
                images = started.images,
            )
            main.post {
                report = report?.let { ReportReducer.finished(it, r) }
                // Runs after the result is applied, because sending can refresh or drop tokens and
                // the session view must follow.
                refreshSession()
            }
        }
    }

    fun select(destination: Destination) {
        // Navigation happens first. A library load, if needed, starts after the destination is
        // already shown.
        shell = ShellReducer.select(shell, destination)
        // 목록이 비었거나 실패했거나 낡았으면 진입 시 다시 읽는다.
        if (destination == Destination.LIBRARY &&
            (library.phase == LibraryPhase.IDLE || library.phase == LibraryPhase.FAILED || libraryStale)
        ) loadLibrary()
    }

    private fun loadLibrary() {
        // Document calls are blocked while the account gate refuses them. The list then stays as
        // it was.
        if (!AccountReducer.allowsDocumentCall(account)) return
        libraryStale = false
        // The phase is forced to IDLE on a copy before calling start, so a reload can begin from
        // LOADED or FAILED. Other fields are left for the reducer to handle.
        library = LibraryReducer.start(library.copy(phase = LibraryPhase.IDLE))
        read("library", { api().listDocuments() }) { r ->
            library = LibraryReducer.finished(library, r)
        }
    }

    fun loadMoreLibrary() {
        if (!AccountReducer.allowsDocumentCall(account)) return
        // No next cursor means there are no more pages, so nothing is sent.
        val cursor = library.nextCursor ?: return
        val loading = LibraryReducer.startMore(library)
        // startMore returns the same instance when a page load cannot start, for example one
        // already running. No request is made then.
        if (loading === library) return
        library = loading
        read("library-more", { api().listDocuments(cursor = cursor) }) { r ->
            library = LibraryReducer.finishedMore(library, r)
        }
    }

    // 삭제 = 확인 후 단건 전송.
    fun confirmDelete() {
        if (!AccountReducer.allowsDocumentCall(account)) return
        // Deletion needs a document chosen through onAskDelete. Without pendingDelete there is
        // nothing to confirm.
        val id = library.pendingDelete?.documentId ?: return
        library = LibraryReducer.confirmDelete(library)
        // The key includes the document id, so deletes of different documents are separate queue
        // entries. The positional true is the cancellable flag, and the trailing lambda runs if
        // the queued delete is cancelled.
        net.submit("delete:$id", TaskKind.WRITE, { api().deleteDocument(id).toAttempt() }, { r ->
            account = AccountReducer.observe(account, r)
            library = LibraryReducer.deleted(library, r)
            refreshSession()
        }, true) { library = library.copy(pendingDelete = null) } // 큐에서 취소됨
    }

    private fun scheduleHintExpiry() {
        // Removing the pending expiry first means a repeated hint restarts the window instead of
        // ending it early.
        main.removeCallbacks(hintExpired)
        main.postDelayed(hintExpired, BackExitPolicy.DEFAULT_WINDOW_MILLIS)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updates getIntent for later readers. Unlike onCreate, a new intent is always fresh, so
        // both handlers run without a saved-state check.
        setIntent(intent)
        handleRedirect(intent)
        handlePushTap(intent)
    }

    override fun onDestroy() {
        // Both Runnables are removed so neither fires into a destroyed activity. The shared
        // netPool belongs to the companion and is not shut down here.
        main.removeCallbacks(hintExpired)
        main.removeCallbacks(updateTick)
        io.shutdown()
        updateIo.shutdown()
        super.onDestroy()
    }

    // ── 세션 ────────────────────────────────
    private var session by mutableStateOf(SessionUi(status = LoginStatus.READY))
    /**
     * Filled only by a successful meInfo call, and cleared on sign-out, so the settings screen
     * never shows a previous account.
     */
    private var meInfo by mutableStateOf<MeInfo?>(null)
    private var account by mutableStateOf(AccountState())

    // 푸시 등록은 프로세스당 한 번(로그아웃 시 다시 false).
    private var pushRegistered = false

    /**
     * Called from refreshSession on every signed-in refresh. The flag reduces that to one
     * registration until logout resets it.
     */
    private fun registerPushOnce() {
        if (pushRegistered) return
        pushRegistered = true
        // 등록 호출은 네트워크 — 메인에서 막지 않는다.
        val app = applicationContext
        io.execute { AppServices.registerPush(app) }
    }

    // 토큰 저장소와 구성된 프로필로 세션 화면 상태를 다시 만든다.
    private fun refreshSession(message: UiText? = session.message, busy: Boolean = false) {
        // Unreadable token storage counts as signed out, not as an error.
        val signedIn = runCatching { tokens.hasToken() }.getOrDefault(false)
        val selectable =
            if ("YOUR_OIDC_CLIENT_ID".isBlank()) emptyList()
            else AuthProfile.entries.filter { BuildAuthSource.targetFor(it) != null }
        val configured = selectable.isNotEmpty()
        if (signedIn) {
            // Both calls guard themselves, so running them on each refresh costs only a flag check
            // after the first time.
            registerPushOnce()
            checkAccountOnce()
        } else {
            // Resetting the flag and account state here means the next sign-in checks account
            // approval again.
            accountChecked = false
            account = AccountState()
            meInfo = null
        }
        // Runs on every refresh, signed in or not. A login or logout is then picked up by the
        // update scope logic without a separate hook.
        onUpdateScopeMaybeChanged(signedIn)
        // Signed in wins over configuration. A READY or NOT_CONFIGURED session carries no profile,
        // and all three states keep the selectable profile list.
        session = when {
            signedIn -> SessionUi(
                status = LoginStatus.SIGNED_IN,
                profile = runCatching { tokens.profile() }.getOrNull(),
                message = message,
                busy = busy,
                profiles = selectable,
            )
            configured -> SessionUi(LoginStatus.READY, null, message, busy, selectable)
            else -> SessionUi(LoginStatus.NOT_CONFIGURED, null, message, busy, selectable)
        }
    }

    // 로그인 상태에 따라 갱신 범위가 바뀌었으면 이전 범위의 갱신 상태를 비우고 다시 확인한다.
    private fun onUpdateScopeMaybeChanged(signedIn: Boolean) {
        // Signed-out users get the scope chosen for a null profile, so logging out can also count
        // as a scope change.
        val next = if (signedIn) currentUpdateScope() else UpdateBase.effective(null)
        val previous = updateScope
        if (!UpdateBase.scopeChanged(previous, next)) return
        updateScope = next
        // A result from the previous scope is dropped, along with its auto-install memory, note
        // and cached download files.
        updateResult = null
        autoInstallTried = null
        updateNote = null
        updateShown = ScreenUpdate(UpdateStatus.UNKNOWN)
        runCatching { updateDeps.clear() }
        // If a check is already running, none is started here. The running check compares scopes
        // when it finishes and restarts on its own.
        if (!updateRunning) checkUpdate(userInitiated = false)
    }

    // 계정 승인 확인은 로그인당 1회.
    private var accountChecked = false

    /**
     * The flag is set before the request, so refreshes during the call do not send duplicates.
     */
    private fun checkAccountOnce() {
        if (accountChecked) return
        accountChecked = true
        // read has already run AccountReducer.observe on the result before this callback.
        // account.pending therefore reflects this me response.
        read("me", { api().me() }) { r ->
            if (account.pending) resetDocumentScreens() else loadMeInfo()
        }
    }

    // 설정 화면에 보일 계정 정보.
    private fun loadMeInfo() {
        // Only an Ok result replaces meInfo. Failures keep the last value shown.
        read("me-info", { api().meInfo() }) { r ->
            if (r is ApiResult.Ok) meInfo = r.value
        }
    }

    // 미승인 상태에서 백그라운드로 접근을 다시 확인한다.
    fun recheckAccount() {
        // startRecheck returns the same instance when a recheck is already in progress. That
        // blocks parallel rechecks.
        val started = AccountReducer.startRecheck(account)
        if (started === account) return // 이미 진행 중
        account = started
        io.execute {
            // A thrown refresh error is treated as TRANSIENT. me is only called after a successful
            // refresh, so the outcome never uses a stale token.
            val refreshed = runCatching { login.refreshClassified() }.getOrDefault(RefreshOutcome.TRANSIENT)
            val me = if (refreshed == RefreshOutcome.REFRESHED) api().me() else null
            val outcome = AccountReducer.outcome(refreshed, me)
            main.post {
                // 재로그인이 필요하면 저장된 토큰을 지운다.
                if (outcome == RecheckOutcome.LOGIN_REQUIRED) runCatching { tokens.clear() }
                account = AccountReducer.finishRecheck(account, outcome)
                if (outcome == RecheckOutcome.APPROVED) {
                    // After approval, document screens start clean, so results from the pending
                    // period do not stay visible.
                    resetDocumentScreens()
                    loadMeInfo()
                }
                refreshSession()
            }
        }
    }

    // 검색·목록 화면을 초기 상태로 되돌린다.
    private fun resetDocumentScreens() {
        // Library staleness is cleared as well, since an empty LibraryState already loads on next
        // entry because its phase is IDLE.
        state = SearchState()
        library = LibraryState()
        libraryStale = false
    }

    // ── 로그인 시작 ─────────────────────────────────
    private fun startLogin(requested: AuthProfile) {
        // The session shows busy while begin runs on io. Both outcomes below rebuild the session
        // with busy false by default.
        refreshSession(message = null, busy = true)
        io.execute {
            val result = login.begin(requested)
            main.post {
                when (result) {
                    is BeginResult.Ready -> {
                        refreshSession(message = null)
                        openBrowser(result.authorizeUrl)
                    }
                    is BeginResult.Failed -> refreshSession(message = LoginCopy.of(result.reason))
                }
            }
        }
    }

    // ── 리다이렉트 → 교환 ───────────────────────────
    private fun handleRedirect(intent: Intent?) {
        // Only intents carrying data with the redirect scheme are treated as login callbacks. Any
        // other intent passes through untouched.
        val uri = intent?.data ?: return
        if (uri.scheme != RedirectSpec.SCHEME) return
        // The data is cleared before any work. Even the logout callback path below cannot be
        // handled twice.
        intent.data = null // 회전 때 인텐트가 되살아나 코드를 다시 교환하지 않게

        // 로그아웃 콜백은 토큰 수령이 아니다 — 할 일이 없다
        if (uri.path == RedirectSpec.LOGOUT_PATH) return

        val raw = uri.toString()
        refreshSession(message = null, busy = true)
        io.execute {
            // The full redirect URI string is handed to login.complete, which returns Success or a
            // Failure reason. Failure reasons are turned into user text by LoginCopy.
            val result = login.complete(raw)
            main.post {
                when (result) {
                    is CallbackResult.Success -> refreshSession(message = null)
                    is CallbackResult.Failure -> refreshSession(message = LoginCopy.of(result.reason))
                }
            }
        }
    }

    // ── 로그아웃(토큰 삭제 전에 종료 URL 재료를 챙겨 둔다) ────
    private fun logout() {
        // The order is required. The id token hint and a push API bound to the current access
        // token must be read before signOut clears the token store.
        val idTokenHint = login.idTokenHint() // signOut이 토큰을 지우기 전에 꺼내 둔다
        val pushSnapshot = pushApiForLogout()
        val profile = login.signOut()
        // detach returns the device's push token, used for the server-side unregister below.
        val pushToken = push.detach()
        pushRegistered = false // 같은 프로세스에서 다시 로그인하면 다시 등록한다
        PushNotifier.cancelAll(this)
        // 이전 계정의 화면 상태가 다음 로그인에 남지 않게 모두 비운다.
        state = SearchState()
        upload = UploadState()
        shell = ShellState()
        library = LibraryState()
        libraryStale = false
        report = null
        confirmLogout = false
        pickedUri = null
        account = AccountState()
        accountChecked = false
        refreshSession(message = null)
        // 서버에서 이 기기의 푸시 등록을 해제한다.
        pushSnapshot?.let { api -> io.execute { push.unregister(pushToken, api) } }
        // profile이 null이면 IDP 쪽에서 끊을 세션이 없다
        if (profile == null) return
        // Building the end-session URL may touch the network, so it runs on io. The browser is
        // opened only if a URL results.
        io.execute {
            val url = login.logoutUrl(profile, idTokenHint)
            if (url != null) main.post { openBrowser(url) }
        }
    }

    // 로그아웃 직전 토큰을 묶어 둔 푸시 해제용 API — 프로필이나 토큰이 없으면 null.
    private fun pushApiForLogout(): DeviceApi? {
        // Captures the profile and access token now. The returned client keeps working after the
        // token store is cleared, and its refresh callback always reports false.
        val profile = runCatching { tokens.profile() }.getOrNull() ?: return null
        val token = runCatching { tokens.load()?.accessToken }.getOrNull() ?: return null
        val base = apiBaseFor(profile, "https://beta-search.example", "https://alpha-search.example")
        return HttpDeviceApi(base, { token }, { false })
    }

    private fun handlePushTap(intent: Intent?) {
        // Only intents with the push action are handled. The action is cleared right after, so the
        // same intent is not handled again.
        if (intent?.action != ACTION_OPEN_LIBRARY) return
        intent.action = null // 회전으로 인텐트가 되살아나 이중 처리되지 않게
        refreshSession() // 탭 시점의 로그인 상태로 판정한다
        // The tap opens the library only for a signed-in user. Otherwise the tap is ignored beyond
        // refreshing the session.
        if (!PushPolicy.opensLibrary(session.status == LoginStatus.SIGNED_IN)) return
        // Marking the list stale makes select reload it even if it was already loaded.
        libraryStale = true
        select(Destination.LIBRARY)
    }

    private fun openBrowser(url: String) {
        // 브라우저가 하나도 없으면 예외가 난다
        try {
            // The URL is opened as a browsable VIEW intent. Login, logout and the privacy link all
            // use this path.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (e: ActivityNotFoundException) {
            // Any failure to open a browser shows the generic login error in the session message,
            // whatever the URL was for.
            refreshSession(message = text(R.string.common_login_error_generic), busy = false)
        }
    }

    private fun displayName(uri: Uri): String {
        // 조회가 예외를 던지면 기본 이름을 쓴다
        val queried =
            runCatching {
                contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
            }.getOrNull()
        // Falls back to "upload" when the provider has no usable name. A name from here lets
        // startUpload proceed.
        return queried?.takeIf { it.isNotBlank() } ?: "upload"
    }

    // ── 문서 업로드 ─────────────────────────────────
    fun startUpload(rawTitle: String) {
        // The guards run in order: account gate, a picked Uri, its name, then the state's
        // canUpload flag. Any failure returns silently without changing state.
        if (!AccountReducer.allowsDocumentCall(account)) return
        val uri = pickedUri ?: return
        val name = upload.pickedName ?: return
        if (!upload.canUpload) return
        val started = UploadReducer.start(upload)
        upload = started
        // Title rule: surrounding whitespace is trimmed, and an empty result uses the file name.
        // For example "  " with file "a.pdf" uploads as "a.pdf".
        val title = rawTitle.trim().ifEmpty { name }

        io.execute {
            // The key is computed on io because it reads the whole file. The same file and title
            // always give the same key, so a repeat submission maps to the same queue entry.
            val key = uploadKey(uri, title)
            if (key == null) {
                main.post { upload = UploadReducer.finished(upload, UploadPhase.FAILED, UploadCopy.READ_FAILED) }
                return@execute
            }
            // The positional true marks the upload as cancellable. The done lambda destructures
            // the phase and message pair returned by uploadAttempt.
            net.submit(key, TaskKind.WRITE, { uploadAttempt(uri, title, name) }, { (phase, copy) ->
                upload = UploadReducer.finished(upload, phase, copy)
                if (phase == UploadPhase.DONE) libraryStale = true // 다음 목록 진입 때 다시 읽게
                refreshSession()
            }, true) {
                // 큐에서 취소됨
                upload = UploadReducer.finished(upload, UploadPhase.FAILED, text(R.string.rag_queue_cancelled))
            }
        }
    }

    // 업로드 큐의 멱등 키 = sha256(파일 전체 ∥ 제목).
    private fun uploadKey(uri: Uri, title: String): String? =
        runCatching {
            // File bytes are hashed in HASH_CHUNK pieces, then the UTF-8 title bytes, with no
            // separator. A null stream makes the whole key null.
            val digest = MessageDigest.getInstance("SHA-256")
            contentResolver.openInputStream(uri)?.use { input ->
                val chunk = ByteArray(HASH_CHUNK)
                while (true) {
                    val n = input.read(chunk)
                    if (n < 0) break
                    digest.update(chunk, 0, n)
                }
            } ?: return@runCatching null
            // Each digest byte becomes two lowercase hex digits via %02x, so a byte 0x0A gives
            // "0a". The key is "upload:" followed by 64 hex characters from the 32-byte SHA-256
            // digest.
            digest.update(title.toByteArray(Charsets.UTF_8))
            "upload:" + digest.digest().joinToString("") { "%02x".format(it) }
        }.getOrNull()

    // 업로드 1회 시도 — 진행률은 퍼센트가 바뀔 때만 메인에 올린다.
    private fun uploadAttempt(uri: Uri, rawTitle: String, name: String): Attempt<Pair<UploadPhase, UiText>> {
        // Runs once per queue attempt and reopens the stream each time. A retry reads the file
        // again instead of reusing bytes.
        val stream = runCatching { contentResolver.openInputStream(uri) }.getOrNull()
            ?: return Attempt.Done(UploadPhase.FAILED to UploadCopy.READ_FAILED)
        val bytes =
            try {
                // readAtMost returns null when the stream exceeds UploadLimits.MAX_BYTES. That
                // case is caught below as too large.
                stream.use { input -> input.readAtMost(UploadLimits.MAX_BYTES) }
            } catch (e: Exception) {
                return Attempt.Done(UploadPhase.FAILED to UploadCopy.READ_FAILED)
            }
        // 한도 초과는 서버에 보내지 않고 로컬에서 끝낸다.
        if (bytes == null) return Attempt.Done(UploadPhase.FAILED to UploadCopy.TOO_LARGE_LOCAL)
        if (bytes.isEmpty()) return Attempt.Done(UploadPhase.FAILED to UploadCopy.EMPTY_FILE)

        // -1 ensures the first callback always posts. Example: total 2048, sent 512 gives pct 25,
        // and further callbacks post only when pct moves off 25. A total of 0 is reported as 0%.
        var last = -1
        val result = api().upload(rawTitle, Multipart.safeFileName(name), bytes) { sent, total ->
            val pct = if (total > 0) (sent * 100 / total).toInt() else 0
            if (pct != last) {
                last = pct
                main.post { upload = UploadReducer.progress(upload, sent, total) }
            }
        }
        // 계정 미승인 응답이면 계정 상태에 반영한다.
        if (result.isAccountPending) main.post { account = AccountReducer.observe(account, result) }
        // Retry is passed on so the queue can try again. Done becomes DONE only for an Ok result,
        // and any other final result becomes FAILED with a message from UploadCopy.
        return when (val a = result.toAttempt()) {
            Attempt.Retry -> Attempt.Retry
            is Attempt.Done -> Attempt.Done((if (result is ApiResult.Ok) UploadPhase.DONE else UploadPhase.FAILED) to UploadCopy.of(a.value))
        }
    }

    // ── 검색 ─────────────────────────────────
    fun search(raw: String) {
        if (!AccountReducer.allowsDocumentCall(account)) return
        // start returns the same instance for blank input or while a search is running. Nothing is
        // sent then.
        val started = SearchReducer.start(state, raw)
        if (started === state) return // 빈 입력·전송 중 = 무동작
        state = started
        // Cancelling the queued next-page request first stops an older page from being appended to
        // the new query's results.
        net.drop("search-more") // 새 검색이 진행 중인 더 보기를 대신한다
        // A cancelled search resets the whole search screen to its initial state.
        read("search", { api().search(started.query) }, cancellable = true, onCancel = { state = SearchState() }) { r ->
            state = SearchReducer.finished(state, r)
        }
    }

    fun loadMore() {
        if (!AccountReducer.allowsDocumentCall(account)) return
        // Paging needs a cursor from the last coverage. Without one there are no more results.
        val cursor = state.coverage?.nextCursor ?: return
        val started = SearchReducer.startMore(state)
        if (started === state) return // 진행 중 = 무동작
        state = started
        val query = started.query
        // A cancelled next-page load only drops back to LOADED. The results already shown are
        // kept.
        read("search-more", { api().search(query, cursor = cursor) }, cancellable = true, onCancel = { state = state.copy(phase = Phase.LOADED) }) { r ->
            state = SearchReducer.finishedMore(state, r)
        }
    }

    // ── 읽기 요청 ─────────────────────────────────
    // 큐에 제출하고, 결과는 메인에서 계정 상태 관측 → done → 세션 갱신 순으로 적용한다.
    private fun <T> read(
        key: String,
        call: () -> ApiResult<T>,
        cancellable: Boolean = false,
        onCancel: () -> Unit = {},
        done: (ApiResult<T>) -> Unit,
    ) {
        // Every read is sent as a READ task. On delivery, account state is updated from the result
        // before done runs, so done callbacks can rely on account.pending. The session is
        // refreshed last.
        net.submit(key, TaskKind.READ, { call().toAttempt() }, { r ->
            account = AccountReducer.observe(account, r)
            done(r)
            refreshSession()
        }, cancellable, onCancel)
    }

    // ── 자동 갱신 ──────────────────────────────────────
    private val updatePrefs by lazy {
        UpdatePrefsStore(
            SharedPreferencesStore(getSharedPreferences("evo_rag_settings", MODE_PRIVATE)),
        )
    }
    /**
     * Update downloads are cached under cacheDir/updates. clear() is called when the scope changes
     * and by the runner itself.
     */
    private val updateDeps by lazy { HttpUpdateDeps(File(cacheDir, "updates")) }
    /**
     * Uses the same preferences file as updatePrefs. The check and notify timestamps sit next to
     * the user's update settings.
     */
    private val updateLog by lazy {
        UpdateCheckLog(
            SharedPreferencesStore(getSharedPreferences("evo_rag_settings", MODE_PRIVATE)),
        )
    }
    /**
     * Separate from io, so a long update download does not delay attachment reads, hashing or
     * login work.
     */
    private val updateIo = Executors.newSingleThreadExecutor()

    /**
     * Debug builds derive the channel from the version name. Release builds are always RELEASE,
     * whatever their version.
     */
    private val channel: BuildChannel by lazy {
        if (BuildConfig.DEBUG) BuildChannel.of(BuildConfig.VERSION_NAME) else BuildChannel.RELEASE
    }
    private var updateShown by mutableStateOf(ScreenUpdate(UpdateStatus.UNKNOWN))
    private var updateResult: com.dalvitro.evorag.update.UpdateStatus? = null
    private var updateNote by mutableStateOf<UiText?>(null)
    /**
     * Main-thread flag. It is set when a check is submitted and cleared in the completion post,
     * before the scope test.
     */
    private var updateRunning = false

    // 마지막 갱신 확인이 시작된 범위
    private var updateScope: AuthProfile? = null

    // 6시간마다 갱신을 확인한다.
    private val updateTick: Runnable = object : Runnable {
        // Runs a background check, then reposts itself. One tick is always pending from onCreate
        // until onDestroy removes it.
        override fun run() {
            checkUpdate(userInitiated = false)
            main.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    private companion object {
        /**
         * 65536 bytes is the 64 KiB read size used when hashing an upload for its queue key.
         */
        const val HASH_CHUNK = 65536
        /**
         * Thread count for the process-wide netPool below. It caps how many network calls the
         * queue can run at once.
         */
        const val NET_THREADS = 4

        /** One pool for the process: a recreated activity reuses its threads instead of adding more. */
        val netPool = Executors.newFixedThreadPool(NET_THREADS)
    }
}
