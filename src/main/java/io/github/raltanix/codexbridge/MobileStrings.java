/*
 * Translates the app's Chinese interface strings into English on demand. A static map, filled once
 * when the class is initialized, pairs each Chinese string with its English text. The text method
 * reads the language preference on every call and either looks the string up or hands it back
 * unchanged. Callers pass the Chinese wording itself as the key, so the Chinese sentence is both
 * the lookup identifier and the default display text. A string with no entry falls through in
 * Chinese even when English is selected.
 */
package io.github.raltanix.codexbridge;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Declared final with no instance state, so every use goes through the static text method and the
 * shared map below.
 */
final class MobileStrings {
    /**
     * Keyed by the exact Chinese string a caller displays and valued by its English counterpart.
     * Matching is exact: full-width punctuation, spaces and embedded newlines must be identical,
     * or getOrDefault misses and the Chinese text is returned. The map is written only in the
     * static block below and only read afterwards by text, so lookups see the complete table once
     * the class has been initialized.
     */
    private static final Map<String, String> values = new HashMap<>();

    static {
        // Entries for launching the external remote-control app come first, including its
        // picture-in-picture and device-linking outcomes. Each put is an independent pair, so the
        // order of lines matters only when a key is repeated; a repeated key keeps the value of
        // its last put.
        values.put("系统未能打开已安装的 UU 远程的远控入口", "Android could not open the remote control link in the installed UU Remote app");
        values.put("找不到 UU 远控入口，请确认 UU 安装在当前手机用户下", "No UU Remote link handler was found. Check that UU Remote is installed in this Android profile.");
        values.put("系统阻止了应用跳转，请允许 Codex Bridge 打开 UU 远程", "Android blocked the launch. Allow Codex Bridge to open UU Remote.");
        values.put("UU 请求正在处理中", "A UU request is already in progress");
        // The version number is written into both the key and the value. If the Chinese sentence a
        // caller passes changes, this key must change with it, or the English text stops being
        // found.
        values.put("请安装或更新 UU 远程至 4.42.0 及以上版本", "Install or update UU Remote to version 4.42.0 or later");
        values.put("无法打开 UU 远程", "Could not open UU Remote");
        values.put("UU 设备已绑定，请再次选择小窗或远控", "Device linked. Select picture-in-picture or remote control again.");
        values.put("UU 绑定未完成，请在 UU 中确认账号和设备", "Device linking did not finish. Check your account and device in UU Remote.");
        values.put("UU 小窗已开启", "UU picture-in-picture is open");
        values.put("UU 设备已失效，请重新绑定", "The UU device is no longer available. Link it again.");
        values.put("UU 设备离线", "The UU device is offline");
        values.put("当前设备不支持 UU 小窗，请使用全屏远控", "Picture-in-picture is unavailable. Use full-screen control.");
        values.put("UU 小窗未能开启，请检查设备或重试", "Could not open picture-in-picture. Check the device and try again.");
        // Entries for connecting to a separate mobile client follow. The English value uses a
        // typographic apostrophe; only values are shown in English mode, while keys are what
        // Chinese-mode users see.
        values.put("粘贴 DSH 客户端 Mobile 功能提供的完整链接", "Paste the full link from your DSH client’s Mobile feature");
        values.put("连接 DSH Mobile？", "Connect to DSH Mobile?");
        // This key begins with a newline, so it matches only a caller that passes the same leading
        // line break. The English value keeps that newline, so the layout is the same in both
        // languages.
        values.put("\n请确认这是你自己的 DSH 客户端。将打开它自带的手机界面。", "\nConfirm this is your DSH client. Its own mobile interface will open.");
        values.put("无法保存 DSH Mobile 连接", "Could not save the DSH Mobile connection");
        values.put("连接凭据不可用，请移除后重新添加", "Connection credentials are unavailable. Remove and add this connection again.");
        values.put("连接凭据不可用", "Connection credentials unavailable");
        values.put("Android 8 请使用浏览器打开 DSH Mobile；App 内连接需要 Android 9 或更高版本。", "On Android 8, open DSH Mobile in your browser. In-app access requires Android 9 or later.");
        values.put("连接失败，请刷新重试", "Connection failed. Refresh to retry");
        values.put("DSH Mobile 地址无效", "Invalid DSH Mobile URL");
        values.put("请使用完整的 DSH Mobile HTTPS 链接，或局域网 HTTP 链接。", "Use a full DSH Mobile HTTPS link, or an HTTP link on your local network.");
        // Settings-screen labels start here. This key is put again further down with the same
        // value; HashMap.put replaces the earlier mapping, so the lookup result stays Settings.
        values.put("设置", "Settings");
        values.put("返回", "Back");
        values.put("主题", "Theme");
        values.put("跟随系统", "System");
        values.put("浅色", "Light");
        values.put("深色", "Dark");
        values.put("主题功能说明", "Theme information");
        values.put("待开发项，暂时只支持设置页主题切换", "In development. Theme changes currently apply to Settings only.");
        // Labels for the task-notification settings: section titles, on/off states, and
        // explanations of how background delivery behaves.
        values.put("任务通知", "Task notifications");
        values.put("通知来源", "Notification sources");
        values.put("连接中…", "Connecting…");
        values.put("当前信道不可达，请手动切换连接信道", "Current channel is unreachable. Choose another channel.");
        values.put("移除此电脑", "Remove this computer");
        values.put("管理这台电脑", "Manage this computer");
        values.put("仅控制这台手机的任务提醒，不影响聊天和通知收件箱。", "Choose task alerts for this phone. Chats and notification inboxes remain available.");
        values.put("尚未保存电脑连接", "No saved computer connections");
        values.put("后台通知功能说明", "Background notification information");
        // The key has a newline between its two paragraphs, and the English value places its own
        // newline at the matching point, so the two-part layout survives translation.
        values.put("后台通知仍在完善中，开启后可能增加耗电或发热。\n遇到问题或有改进建议，欢迎提交 Issue 或 PR。感谢支持！", "Background notifications are still being improved. Enabling them may increase battery use or cause your device to heat up.\nIf you encounter a problem or have a suggestion, please submit an Issue or PR. Thank you!");
        values.put("已开启", "On");
        values.put("已关闭", "Off");
        values.put("系统权限", "System permissions");
        values.put("通知权限", "Notification permission");
        values.put("前往授权", "Allow notifications");
        values.put("已允许", "Allowed");
        values.put("需处理", "Action needed");
        // Three separate keys cover the channel states: both channels off, only the task channel
        // off, and only the background channel off. Each is matched on its own full sentence, so
        // each needs its own entry.
        values.put("任务提醒与后台运行频道已关闭", "Task and background notification channels are off");
        values.put("任务提醒频道已关闭", "Task notification channel is off");
        values.put("后台运行频道已关闭", "Background notification channel is off");
        values.put("后台运行设置", "Background settings");
        values.put("应用详情", "App details");
        values.put("电池优化", "Battery optimization");
        values.put("已豁免", "Exempt");
        values.put("已启用", "Enabled");
        values.put("发送测试通知", "Send test notification");
        // The digit and the space before the unit are part of the key. A caller that writes the
        // number differently, for example without the space, does not match this entry.
        values.put("10 秒后提醒", "In 10 seconds");
        values.put("电脑连接", "Computer connections");
        values.put("已连接", "Connected");
        values.put("应用", "App");
        values.put("请从系统设置打开本应用的详情页。", "Open this app's details in system settings.");
        values.put("后台通知", "Background notifications");
        values.put("后台通知运行中", "Background notifications active");
        values.put("正在接收任务提醒", "Receiving task alerts");
        values.put("正在重试", "Retrying");
        values.put("请重新登录", "Please sign in again");
        values.put("暂停后台通知", "Pause background notifications");
        values.put("开启后台通知", "Enable background notifications");
        values.put("关闭后台通知", "Disable background notifications");
        values.put("任务完成和审批提醒沿用电脑端的通知设置。", "Completion and approval alerts follow the notification settings on each computer.");
        values.put("开启后显示常驻通知，切换应用或锁屏后继续接收已登录电脑的提醒。可从常驻通知暂停。", "Keeps an ongoing notification to receive alerts from signed-in computers while using other apps or locking the screen. Pause from that notification.");
        values.put("长时间锁屏时，系统省电可能延后提醒；恢复网络后自动补收近期消息。", "Battery saving may delay alerts during extended screen lock. Recent messages are received when the network returns.");
        values.put("电池优化设置", "Battery optimization settings");
        values.put("请在系统设置中查看此应用的电池使用权限。", "Check battery usage permissions for this app in system settings.");
        values.put("后台通知启动失败，请重新打开 App 后再试。", "Could not start background notifications. Reopen the app and retry.");
        // Inbox and file-opening messages. The two file-selection errors are different keys
        // because their Chinese wording differs, even though they describe related failures.
        values.put("未读通知", "Unread notifications");
        values.put("刷新状态", "Refresh status");
        values.put("最近通知", "Recent notifications");
        values.put("需要你处理", "Action requested");
        values.put("已运行完毕", "Completed");
        values.put("正在打开…", "Opening…");
        values.put("下载完成，可打开或保存", "Downloaded · Open or save");
        values.put("打开失败，请重试或保存文件", "Could not open the file. Retry or save it.");
        values.put("暂无可打开此文件的应用", "No app is available to open this file.");
        values.put("未收到所选文件，请重新选择。", "No selected file was received. Choose the file again.");
        values.put("无法读取所选文件，请从系统文件选择器重新选择。", "Cannot read the selected file. Select it again using the system file picker.");
        // Rename dialog labels. The character limit appears only inside the message text; this
        // class checks no lengths.
        values.put("重命名", "Rename");
        values.put("重命名电脑", "Rename computer");
        values.put("留空恢复默认名称", "Leave blank to restore the default name");
        values.put("名称最多 80 个字符", "Use no more than 80 characters");
        values.put("保存", "Save");
        // Labels and errors for attachment downloads: control buttons, progress states, and the
        // reasons a download or resume can fail.
        values.put("已有下载任务，请先完成或取消", "Finish or cancel the current download first");
        values.put("展开下载", "Expand download");
        values.put("收起下载", "Collapse download");
        values.put("暂停", "Pause");
        values.put("关闭", "Close");
        values.put("重新下载", "Restart");
        values.put("下载完成", "Download complete");
        values.put("已暂停", "Paused");
        values.put("下载中断", "Download interrupted");
        values.put("正在暂停…", "Pausing…");
        values.put("正在保存…", "Saving…");
        values.put("下载地址不是当前电脑的附件", "This download is not an attachment from the current computer");
        values.put("下载尚未完成", "The download is not complete");
        values.put("登录已失效，请重新连接电脑后继续下载", "Sign-in expired. Reconnect to the computer, then continue the download.");
        values.put("文件已发生变化，请重新下载", "The file has changed. Restart the download.");
        values.put("网关返回的续传信息无效，请重新下载", "The gateway returned invalid resume information. Restart the download.");
        values.put("当前网关不支持续传，请重新下载", "This gateway does not support resuming. Restart the download.");
        // The size limit here is only wording. A later key mentions a different limit for
        // attachments; the two are separate strings, and neither is checked against anything in
        // this class.
        values.put("工作区文件超过 20 MB 下载限制", "Workspace file exceeds the 20 MB download limit");
        values.put("下载文件大小与响应不一致，请重新下载", "The download size does not match the response. Restart the download.");
        values.put("下载中断，请检查网络和存储后重试", "Download interrupted. Check your network and storage, then retry.");
        // App-update entries start here: checking for updates, choosing where to download,
        // verifying the package and handing it to the installer.
        values.put("应用更新", "App updates");
        values.put("手动检查更新，确认后下载并安装", "Check manually, then download and install after confirmation");
        values.put("检查更新", "Check for updates");
        values.put("正在检查更新…", "Checking for updates…");
        values.put("没有可用的浏览器，请在电脑上打开 GitHub Release。", "No browser is available. Open GitHub Releases on your computer.");
        values.put("检查失败，请检查网络后重试。也可以打开版本页面。", "Could not check for updates. Check your network and retry, or open the releases page.");
        values.put("版本页面", "Releases");
        values.put("当前已是此通道最新版本。", "You are up to date on this channel.");
        values.put("发现新版本", "Update available");
        values.put("跳过此版本", "Skip this version");
        values.put("已跳过此版本，仍可手动更新", "This version is skipped; you can still update manually");
        values.put("下载后按系统提示覆盖安装，不要先卸载。已保存的电脑与登录状态会保留。", "After downloading, follow the system prompts to update without uninstalling. Saved computers and sign-ins will be retained.");
        values.put("稍后", "Later");
        values.put("更新说明", "Release notes");
        values.put("下载 APK", "Download APK");
        values.put("下载并安装", "Download and install");
        values.put("选择下载方式", "Choose download method");
        values.put("手机下载", "Download on phone");
        values.put("电脑下载", "Download on computer");
        values.put("从 GitHub 直接下载到手机", "Download directly from GitHub");
        values.put("电脑从 GitHub 下载，再传到手机", "Download from GitHub, then transfer to this phone");
        values.put("重新选择", "Choose again");
        values.put("安装", "Install");
        values.put("打开 GitHub 版本页", "Open GitHub releases");
        values.put("在浏览器中下载 APK", "Download APK in browser");
        values.put("更新已就绪，可安装或保存 APK", "Update ready. Install or save the APK.");
        values.put("正在恢复更新，请稍候", "Restoring the update. Please wait.");
        values.put("待安装更新已失效，请重新检查更新", "The pending update is no longer valid. Check for updates again.");
        values.put("无法保存待安装更新，请重新下载", "Could not keep the pending update. Download it again.");
        // The checksum name is copied unchanged into the English value, since it is a fixed
        // algorithm name rather than prose.
        values.put("更新缺少有效的大小或 SHA-256 校验信息，请打开版本页面下载。", "Update size or SHA-256 information is missing or invalid. Open the releases page to download it.");
        values.put("更新文件大小与发布信息不一致，请重新下载。", "The update size does not match the release. Download it again.");
        values.put("更新文件校验失败，请重新下载。", "Update verification failed. Download it again.");
        values.put("更新下载地址发生跳转，已取消。", "The update redirected to an unsupported address. Download cancelled.");
        values.put("正在下载更新…", "Downloading update…");
        values.put("更新下载被拒绝，请稍后重试", "The update download was refused. Try again later.");
        values.put("App 会在本机下载并打开系统安装器，已保存的电脑与登录状态会保留。", "The app will download the APK here and open the system installer. Saved computers and sign-ins will be retained.");
        values.put("无法打开安装权限设置，请在系统设置中允许此应用安装未知来源应用。", "Could not open install permissions. Allow this app to install unknown apps in system settings.");
        values.put("请在系统设置中允许此应用安装未知来源应用。", "Allow this app to install unknown apps in system settings.");
        values.put("安装包准备失败，请重新下载", "Could not prepare the installer. Download the update again.");
        values.put("系统没有可用的安装器，请保存 APK 后手动安装", "No system installer is available. Save the APK and install it manually.");
        values.put("打开安装器失败，请重试", "Could not open the installer. Try again.");
        values.put("查看新版与安装指引", "View update and installation guide");
        values.put("iOS App 需要使用自己的 Apple 账号重新签名安装，暂不支持 App 内直接覆盖更新。", "The iOS app requires signing the new build with your own Apple account. Direct in-app installation is not available yet.");
        // Side-chat error and status messages. They are looked up the same way as interface
        // labels, so each one is translated only when the Chinese sentence matches a key here
        // character for character.
        values.put("Codex 未完成侧边聊天操作，请检查模型接入和运行时版本", "Codex could not complete the side chat operation. Check the model connection and runtime version.");
        values.put("临时侧边聊天数量已达上限，请关闭不用的聊天；必要时重启网关", "Too many temporary side chats. End unused chats or restart the gateway.");
        values.put("侧边聊天工作目录不一致，已取消创建", "Side chat creation cancelled because the working directory did not match.");
        values.put("侧边聊天已关闭或失效", "Side chat closed or expired");
        values.put("侧边聊天已失效，请关闭后新建", "Side chat expired. End it and create a new one.");
        values.put("侧边聊天执行失败，请检查模型接入后重试", "Side chat failed. Check the model connection and try again.");
        values.put("侧边聊天操作结果未确认，请刷新状态，不要重复发送", "Operation unconfirmed. Refresh the status before sending again.");
        values.put("侧边聊天的模型接入与主聊天不一致，已取消创建", "Side chat creation cancelled because its model connection did not match the parent.");
        values.put("侧边聊天运行时已断开", "Side chat runtime disconnected");
        values.put("同一消息标识不能用于不同内容", "A message ID cannot be reused for different content");
        values.put("无效侧边聊天操作", "Invalid side chat operation");
        values.put("无法确认临时分支，已取消创建", "Could not verify the temporary branch. Creation cancelled.");
        values.put("模型 ID 格式不正确", "Invalid model ID");
        values.put("此 Codex 运行时不支持临时侧边聊天，请更新 Codex", "This runtime does not support temporary side chats. Update Codex.");
        values.put("此侧边聊天已关闭或已失效，请刷新标签", "Side chat closed or expired. Refresh this tab.");
        values.put("此次创建的侧边聊天已关闭，请重新打开标签后新建", "This side chat was ended. Reopen the tab to create another.");
        values.put("此请求已处理或已失效", "This request was handled or expired");
        values.put("此请求暂不支持在侧边聊天处理，请停止本次回复。", "This request is not supported in side chats. Stop this response.");
        values.put("此请求暂不支持，请停止本次回复", "Unsupported request. Stop this response.");
        values.put("此预览暂支持网关电脑上的聊天，SSH 远程工作区尚未接入侧边聊天", "Side chats currently support the gateway computer. SSH remote workspaces are not supported yet.");
        values.put("确认回复格式不正确", "Invalid approval response");
        values.put("确认操作无效", "Invalid approval action");
        values.put("请先等待回复完成或处理确认请求", "Wait for the response or handle the pending request first");
        // The key writes the limit without a thousands separator and the value writes it with one.
        // Only the key has to stay exactly as the caller writes it for the lookup to succeed.
        values.put("请输入 1–20000 字的消息", "Enter a message of 1–20,000 characters");
        values.put("请选择有效的推理强度", "Choose a valid reasoning effort");
        values.put("请选择本次允许、拒绝或取消", "Choose allow once, deny or cancel");
        values.put("请选择本次允许或拒绝", "Choose allow once or deny");
        values.put("这个模型不支持所选推理强度", "This model does not support the selected reasoning effort");
        // Gateway-address validation messages. The long combined sentence and the shorter
        // single-rule sentences are distinct keys, so each wording a caller uses needs its own
        // line.
        values.put("公网地址必须使用 HTTPS；HTTP 仅限局域网", "Public addresses require HTTPS. HTTP is only allowed on a local network.");
        values.put("网关地址不应包含路径", "Gateway addresses must not include a path");
        values.put("请使用电脑网关提供的地址或二维码", "Use the address or QR code from your computer’s gateway");
        values.put("请填写完整网关地址，不含账号或参数", "Enter a complete gateway address without credentials or query parameters");
        values.put("请填写完整的 HTTPS 网关地址，或局域网 HTTP 地址，不含路径、账号和参数。", "Enter a complete HTTPS gateway address, or a local HTTP address, without a path, credentials or parameters.");
        values.put("检查中…", "Checking…");
        values.put("在线", "Online");
        values.put("暂不可达", "Unreachable");
        // General navigation and home-screen labels, including the onboarding headline below,
        // which keeps an embedded newline in both languages.
        values.put("再按一次返回退出 App", "Press back again to exit");
        values.put("通知收件箱", "Notification inbox");
        values.put("手机设置", "Mobile settings");
        values.put("返回电脑列表", "Back to computers");
        values.put("账号与接入", "Accounts and connections");
        values.put("外观与显示", "Appearance");
        values.put("隐藏底部 APP 图标", "Hide bottom app icons");
        values.put("显示底部 APP 图标", "Show bottom app icons");
        values.put("刷新页面", "Reload page");
        values.put("好", "OK");
        // The line break sits at the same place in key and value, so the two-line headline keeps
        // its shape after translation.
        values.put("电脑上的工作，\n带在身边。", "Your computer’s work,\nalways with you.");
        values.put("继续聊天、查看结果，让电脑替你运行。", "Continue chats and view results while your computer does the work.");
        values.put("扫码连接电脑", "Scan to connect");
        values.put("输入网关地址", "Enter gateway address");
        values.put("我的电脑", "My computers");
        values.put("还没有连接的电脑", "No computers connected yet");
        values.put("在电脑网关中展开“扫码登录”，然后用上方按钮扫描。", "Open “Scan to sign in” on your computer’s gateway, then scan using the button above.");
        // This key ends with a space, and so does its value. Text appended after the result
        // therefore stays separated in either language. A caller passing the word without the
        // space gets the different entry further down: text(ctx, "连接") yields Connect with no
        // trailing space.
        values.put("连接 ", "Connect ");
        values.put("外出使用 HTTPS 地址；局域网地址需要连接同一网络。", "Use HTTPS when away. Local addresses require the same network.");
        values.put("连接电脑", "Connect to computer");
        values.put("粘贴电脑网关提供的访问地址", "Paste the address shown by your computer’s gateway");
        values.put("继续", "Continue");
        values.put("取消", "Cancel");
        values.put("连接到这台电脑？", "Connect to this computer?");
        values.put("\n请确认这是你自己的网关。", "\nMake sure this is your own gateway.");
        values.put("连接", "Connect");
        // The separator and trailing space are kept in both key and value, so a caller that
        // appends a name to the result gets, for example, Connecting · followed by that name.
        values.put("正在连接 · ", "Connecting · ");
        values.put("电脑与聊天选项", "Computer and chat options");
        // This key differs from a later key only by its trailing newline. Both are stored as
        // separate entries, and each returns the English prompt with or without the line break to
        // match.
        values.put("在浏览器打开外部链接？\n", "Open external link in browser?\n");
        values.put("打开", "Open");
        values.put("暂时无法连接电脑", "Could not connect to this computer");
        values.put("网关暂时无法访问。请检查电脑和网络后重试，或返回电脑列表。", "The gateway is unavailable. Check the computer and network, then retry or return to the computer list.");
        values.put("重试", "Retry");
        values.put("没有可用的文件选择器", "No file picker available");
        values.put("已有下载进行中，请稍候", "A download is in progress. Please wait.");
        values.put("此下载不是当前电脑的附件，请在浏览器中打开", "This download is not an attachment from the current computer. Open it in your browser.");
        values.put("正在下载…", "Downloading…");
        values.put("没有可用的文件保存器", "No file saver available");
        values.put("下载失败，请重试", "Download failed. Try again.");
        values.put("文件已保存", "File saved");
        values.put("保存失败，请重试", "Could not save. Try again.");
        // Notification-inbox entries: states for loading, empty and error cases, and the links
        // that open a chat from a notification.
        values.put("请先扫码保存通知对应的电脑，再打开聊天。", "Scan and save the notification’s computer before opening the chat.");
        values.put("通知链接无效", "Invalid notification link");
        values.put("完成", "Done");
        values.put("请先连接并登录电脑", "Connect and sign in to a computer first");
        values.put("正在读取通知…", "Loading notifications…");
        values.put("请在电脑 Preview 的手机通知中开启“手机 App 通知收件箱”并保存。", "Enable and save “Mobile app notification inbox” in the desktop Preview’s notification settings.");
        values.put("通知", "Notifications");
        values.put("最近任务提醒", "Recent task notifications");
        values.put("清空通知", "Clear notifications");
        values.put("暂无通知", "No notifications yet");
        values.put("在聊天中开启“提醒”，任务完成或需要你处理时，会记录在这里。", "Enable chat notifications to see completed tasks and requests that need your attention here.");
        values.put("任务提醒", "Task notification");
        values.put("查看聊天  ↗", "View chat  ↗");
        values.put("聊天链接无效", "Invalid chat link");
        // This is the second put for this key, with the same English value. The map keeps a single
        // entry, and this later line wins if the two values are ever made different.
        values.put("设置", "Settings");
        values.put("启用系统后台推送", "Enable system push");
        values.put("关闭任务通知", "Turn off task notifications");
        values.put("开启任务通知", "Turn on task notifications");
        // Long explanatory paragraphs are keyed by their whole text, so any edit to the Chinese
        // wording at the call site must be copied here exactly.
        values.put("App 打开时提醒已连接电脑的新任务消息。离开 App 或锁屏后不保证通知；可在电脑端配置 Bark 或 ntfy。", "Receive new task alerts from saved computers while this app is open. Delivery after leaving the app or locking the screen is not guaranteed. Configure Bark or ntfy on your computer for external alerts.");
        values.put("测试本机通知", "Test local notification");
        values.put("10 秒后显示，用于检查手机的通知权限。", "Appears in 10 seconds to check notification permissions.");
        values.put("当前电脑", "Current computer");
        values.put("尚未选择电脑", "No computer selected");
        values.put("返回首页扫码或输入网关地址。", "Return home to scan or enter a gateway address.");
        values.put("移除这台电脑", "Remove");
        values.put("此预览尚未配置系统推送项目。当前仅同步收件箱；配置 Firebase 或厂商推送后才能启用后台任务提醒。", "System push is not configured. Background task alerts require Firebase or a device vendor’s push service.");
        values.put("手机通知测试", "Mobile notification test");
        values.put("本机通知已开启", "Local notifications are enabled");
        values.put("10 秒后显示本地测试通知，可以先返回桌面。此测试不代表远程推送已经接通。", "A local test notification will appear in 10 seconds. You may leave the app. This does not verify remote push delivery.");
        values.put("移除这台电脑？", "Remove this computer?");
        values.put("清除本机保存的连接和登录状态，电脑上的聊天不受影响。", "Remove the saved connection and sign-in on this device. Chats on the computer are unaffected.");
        values.put("移除", "Remove");
        values.put("未获得权限，可继续粘贴地址使用。", "Permission denied. You can still paste an address to connect.");
        values.put("系统推送注册失败，请检查推送签名与网络。", "Push registration failed. Check signing and network access.");
        values.put("电脑与通知", "Computers and notifications");
        // Entries for features of another mobile platform share the same table. The table does no
        // filtering by platform, so any caller passing these keys gets them translated like the
        // rest.
        values.put("在灵动岛显示此聊天", "Show this chat in Dynamic Island");
        values.put("结束灵动岛显示", "End Live Activity");
        values.put("请先连接通知对应的电脑。", "Connect to the computer for this notification first.");
        values.put("请先扫码保存通知对应的电脑。", "Scan and save this notification’s computer first.");
        values.put("在浏览器打开外部链接？", "Open external link in browser?");
        values.put("连接失败，请检查电脑和地址后刷新", "Connection failed. Check the computer and address, then reload.");
        values.put("确认", "Confirm");
        values.put("下载失败，请检查登录状态后重试", "Download failed. Check sign-in and try again.");
        values.put("附件超过 50 MB 下载限制", "Attachment exceeds the 50 MB download limit");
        values.put("无法保存下载文件，请检查剩余空间", "Could not save the download. Check available storage.");
        values.put("下载地址发生跳转，已取消。请重新打开电脑附件。", "Download redirect blocked. Reopen the attachment from your computer.");
        values.put("下载失败，请检查网络后重试", "Download failed. Check your network and try again.");
        values.put("请先连接并登录电脑网关", "Connect and sign in to your computer’s gateway first");
        // Messages for updating through the connected computer: errors for address, sign-in,
        // cache, response size and timeouts, followed by the progress states of that path.
        values.put("电脑更新地址无效", "Invalid computer update address");
        values.put("电脑更新缓存已过期，请重新下载", "The computer's update cache expired. Download again.");
        values.put("登录已变化，请重新连接电脑后检查更新", "Sign-in changed. Reconnect to the computer and check again.");
        values.put("此网关暂不支持协助更新，请先更新电脑网关", "Update the computer gateway to enable assisted updates.");
        values.put("电脑登录已失效，请重新连接电脑后检查更新", "Computer sign-in expired. Reconnect and check again.");
        values.put("电脑更新地址发生跳转，请重新连接电脑", "The update address redirected. Reconnect to the computer.");
        values.put("电脑协助更新失败，请重试", "Computer-assisted update failed. Try again.");
        values.put("电脑更新响应过大", "The computer's update response is too large.");
        values.put("电脑更新响应无效", "Invalid update response from the computer.");
        values.put("电脑返回的更新信息无效", "Invalid release information from the computer.");
        values.put("电脑下载失败，请重试", "The computer download failed. Try again.");
        values.put("电脑下载超时，请稍后重试", "The computer download timed out. Try again later.");
        values.put("更新信息无效", "Invalid update information.");
        values.put("电脑正在准备更新，请稍候", "The computer is preparing the update. Please wait.");
        values.put("正在通过电脑检查更新…", "Checking for updates through your computer…");
        // This combined failure message covers both the direct check and the computer-assisted
        // check failing. The single-path failures have their own keys elsewhere in the table.
        values.put("手机无法连接 GitHub，电脑协助更新也未成功。", "Your phone could not reach GitHub, and the computer could not complete the update check.");
        values.put("电脑连接已变化，请重新检查更新", "The computer connection changed. Check for updates again.");
        values.put("电脑正在下载更新…", "Your computer is downloading the update…");
        values.put("通过电脑更新", "Update through computer");
        values.put("正在从电脑传送到手机…", "Transferring from computer to phone…");
        values.put("电脑无法获取 GitHub 版本信息，请检查电脑网络后重试", "Your computer could not fetch GitHub releases. Check its network and try again.");
        values.put("电脑下载失败，请检查电脑网络和存储后重试", "The computer download failed. Check its network and storage, then try again.");
        values.put("电脑正在下载其他更新，请稍后重试", "Your computer is downloading another update. Try again later.");
        values.put("发布信息已变化或缺少校验信息，请重新检查更新", "Release details changed or lack verification data. Check for updates again.");
        values.put("登录已失效，请重新连接电脑", "Sign-in expired. Reconnect to the computer.");
        // The remaining entries cover permission prompts, lock-screen tracking and scanning, and
        // close the table. Adding a translation means adding one more put here with the exact
        // caller string as its key.
        values.put("请使用配套电脑 Preview，并检查连接", "Use the matching desktop Preview and check the connection");
        values.put("查看聊天", "View chat");
        values.put("请在系统设置中允许通知。", "Allow notifications in system settings.");
        values.put("实时活动需要 iOS 16.2 或更新版本。", "Live Activities require iOS 16.2 or later.");
        values.put("请先打开要跟踪的聊天，再选择灵动岛显示。", "Open a chat first, then choose to show it in Dynamic Island.");
        values.put("前台任务提醒", "Foreground task notifications");
        values.put("灵动岛与锁屏", "Dynamic Island and Lock Screen");
        values.put("跟踪当前聊天", "Track current chat");
        values.put("从电脑菜单选择聊天跟踪。后台显示可能不是最新状态，打开 App 可继续同步。", "Choose a chat to track from the computer menu. Background status may be out of date; open the app to sync.");
        values.put("预览灵动岛", "Preview Live Activity");
        values.put("此预览尚未配置 Apple 推送签名。需要开发者账号和电脑端推送服务后才能启用后台任务提醒。", "Apple push signing is not configured. Background alerts require a developer account and a gateway push service.");
        values.put("请在系统设置允许 Codex Bridge 通知。", "Allow Codex Bridge notifications in system settings.");
        values.put("10 秒后显示本地测试通知，可以先锁屏。此测试不代表远程推送已经接通。", "A local test notification will appear in 10 seconds. You may lock the screen. This does not verify remote push delivery.");
        values.put("测试通知未能创建，请检查系统通知设置。", "Could not schedule the test. Check system notification settings.");
        values.put("未获得相机权限，请粘贴网关地址。", "Camera access denied. Paste the gateway address instead.");
        values.put("取消扫码", "Cancel scan");
        values.put("菜单", "Menu");
    }

    // Returns the English text when the saved or system language is English, otherwise the key itself.
    static String text(Context context, String key) {
        // Reads the preference named language from the private bridge preferences file on every
        // call, with no caching, so a change to that preference applies to the next lookup. When
        // that preference has never been written, the language code of the current default locale,
        // such as zh or en, is used instead.
        String language = context.getSharedPreferences("bridge", Context.MODE_PRIVATE)
                .getString("language", Locale.getDefault().getLanguage());
        // startsWith accepts any value beginning with en, so both a bare en and a region-tagged
        // form such as en-GB select English, while zh returns the key unchanged. Example: with
        // language en, text(ctx, "保存") yields Save, but an unlisted key still comes back in
        // Chinese through getOrDefault.
        return language.startsWith("en") ? values.getOrDefault(key, key) : key;
    }
}
