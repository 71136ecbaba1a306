package com.gardevex.game;

public final class R {
	private R() {}

	public static final class anim {
		public static int noaction = 2130771999;

		private anim() {}
	}

	public static final class color {
		public static int gardevex_launch_background = 2130968677;

		private color() {}
	}

	public static final class drawable {
		public static int downloadimagev = 2131099761;
		public static int icon = 2131099770;
		public static int notify_panel_notification_icon_bg = 2131099783;
		public static int gardevex_icon_background = 2131099786;
		public static int gardevex_icon_foreground = 2131099787;
		public static int gardevex_launch = 2131099788;
		public static int gardevex_launch_logo = 2131099789;
		public static int gardevex_logo = 2131099790;

		private drawable() {}
	}

	public static final class id {
		public static int appIcon = 2131165249;
		public static int approveCellular = 2131165250;
		public static int buttonRow = 2131165257;
		public static int cancelButton = 2131165258;
		public static int description = 2131165277;
		public static int downloaderDashboard = 2131165280;
		public static int notificationLayout = 2131165318;
		public static int pauseButton = 2131165325;
		public static int progressAsFraction = 2131165326;
		public static int progressAsPercentage = 2131165327;
		public static int progressAverageSpeed = 2131165328;
		public static int progressBar = 2131165329;
		public static int progressTimeRemaining = 2131165330;
		public static int progress_bar = 2131165331;
		public static int progress_bar_frame = 2131165332;
		public static int progress_text = 2131165335;
		public static int resumeOverCellular = 2131165337;
		public static int statusText = 2131165367;
		public static int textPausedParagraph1 = 2131165387;
		public static int textPausedParagraph2 = 2131165388;
		public static int time_remaining = 2131165392;
		public static int title = 2131165393;
		public static int wifiSettingsButton = 2131165407;

		private id() {}
	}

	public static final class layout {
		public static int downloader_progress = 2131361821;
		public static int status_bar_ongoing_event_progress_bar = 2131361842;

		private layout() {}
	}

	public static final class mipmap {
		public static int gardevex_icon = 2131427328;

		private mipmap() {}
	}

	public static final class string {
		public static int PERM_Caption_PermRequired = 2131558400;
		public static int PERM_Info_ApproveSettings = 2131558401;
		public static int PERM_Info_android_permission_GET_ACCOUNTS = 2131558402;
		public static int PERM_Info_android_permission_READ_EXTERNAL_STORAGE = 2131558403;
		public static int PERM_Info_android_permission_WRITE_EXTERNAL_STORAGE = 2131558404;
		public static int PERM_OK = 2131558405;
		public static int PERM_Quit = 2131558406;
		public static int PERM_Settings = 2131558407;
		public static int PERM_SettingsName_android_permission_GET_ACCOUNTS = 2131558408;
		public static int PERM_SettingsName_android_permission_READ_EXTERNAL_STORAGE = 2131558409;
		public static int PERM_SettingsName_android_permission_WRITE_EXTERNAL_STORAGE = 2131558410;
		public static int app_id = 2131558439;
		public static int app_name = 2131558440;
		public static int kilobytes_per_second = 2131558468;
		public static int notification_download_complete = 2131558478;
		public static int notification_download_failed = 2131558479;
		public static int state_completed = 2131558482;
		public static int state_connecting = 2131558483;
		public static int state_downloading = 2131558484;
		public static int state_failed = 2131558485;
		public static int state_failed_cancelled = 2131558486;
		public static int state_failed_fetching_url = 2131558487;
		public static int state_failed_sdcard_full = 2131558488;
		public static int state_failed_unlicensed = 2131558489;
		public static int state_fetching_url = 2131558490;
		public static int state_idle = 2131558491;
		public static int state_paused_by_request = 2131558492;
		public static int state_paused_network_setup_failure = 2131558493;
		public static int state_paused_network_unavailable = 2131558494;
		public static int state_paused_roaming = 2131558495;
		public static int state_paused_sdcard_unavailable = 2131558496;
		public static int state_paused_wifi_disabled = 2131558497;
		public static int state_paused_wifi_unavailable = 2131558498;
		public static int state_unknown = 2131558499;
		public static int text_button_cancel = 2131558501;
		public static int text_button_cancel_verify = 2131558502;
		public static int text_button_pause = 2131558503;
		public static int text_button_resume = 2131558504;
		public static int text_button_resume_cellular = 2131558505;
		public static int text_button_wifi_settings = 2131558506;
		public static int text_paused_cellular = 2131558507;
		public static int text_paused_cellular_2 = 2131558508;
		public static int text_validation_complete = 2131558509;
		public static int text_validation_failed = 2131558510;
		public static int text_verifying_download = 2131558511;
		public static int time_remaining = 2131558512;
		public static int time_remaining_notification = 2131558513;

		private string() {}
	}

	public static final class style {
		public static int ButtonBackground = 2131624097;
		public static int NotificationText = 2131624098;
		public static int NotificationTextSecondary = 2131624099;
		public static int NotificationTextShadow = 2131624100;
		public static int NotificationTitle = 2131624101;
		public static int Theme_Black_AppCompat_NoActionBar_FullScreen = 2131624212;
		public static int UnrealBaseTheme = 2131624223;
		public static int UnrealSplashTheme = 2131624224;
		public static int GardevexLaunchBase = 2131624225;
		public static int GardevexLaunchTheme = 2131624226;

		private style() {}
	}

	public static final class xml {
		public static int gardevex_local_network_security = 2131755008;

		private xml() {}
	}
}
