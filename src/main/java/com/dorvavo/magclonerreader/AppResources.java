/*
 * Maps each resource the shared code needs to this app's generated R id, grouped by resource kind
 * in nested holder classes so callers write AppResources.Strings.ok without importing R. Every
 * field is an int id, not the resource value, so a caller still resolves it through Context or
 * Resources, for example context.getString(AppResources.Strings.app_name). Nothing here reads
 * resources or keeps state. Renaming a field breaks the callers that use it, and removing the
 * matching resource breaks this file at compile time.
 */
package com.dorvavo.magclonerreader;

/**
 * The app's resources under the names the shared library code uses: plain aliases of R's ids.
 */
public final class AppResources {

    /**
     * Ids of boolean resources, each read with Resources.getBoolean when it is needed. A bool
     * resource can take different values under different configuration qualifiers, so a value read
     * once may not match the current configuration after a change.
     */
    public static final class Bools {
        public static final int feature_c = R.bool.feature_c;
        public static final int feature_enabled = R.bool.feature_enabled;
        public static final int is_phone = R.bool.is_phone;
        public static final int is_tablet = R.bool.is_tablet;
        public static final int legacy_reader_allowed = R.bool.legacy_reader_allowed;
        public static final int newsstand_build = R.bool.newsstand_build;
        public static final int restore_on_launch = R.bool.restore_on_launch;
        public static final int special_feature_enabled = R.bool.special_feature_enabled;
        public static final int specials_peek_enabled = R.bool.specials_peek_enabled;
    }

    /**
     * Ids of drawables, passed for example to ImageView.setImageResource or Resources.getDrawable;
     * they resolve only against this app's own Resources.
     */
    public static final class Drawables {
        public static final int dialog_icon = R.drawable.dialog_icon;
        public static final int sign_in_icon = R.drawable.sign_in_icon;
    }

    /**
     * Its one field is an array resource id, read with an array getter of Resources such as
     * getStringArray.
     */
    public static final class Layouts {
        public static final int open_issue_options = R.array.open_issue_options;
    }

    /**
     * Ids of string resources, read with Context.getString; a string that takes format arguments
     * gets them through getString(id, args). Generated R ids can change from one build to the
     * next, so if a choice must outlive the process, store the resolved text or the key name
     * rather than the int.
     */
    public static final class Strings {
        public static final int alert_message = R.string.alert_message;
        public static final int app_id = R.string.app_id;
        public static final int app_name = R.string.app_name;
        public static final int attention_title = R.string.attention_title;
        public static final int buy_message = R.string.buy_message;
        public static final int buy_title = R.string.buy_title;
        public static final int cancel = R.string.cancel;
        public static final int confirm_message = R.string.confirm_message;
        public static final int confirm_title = R.string.confirm_title;
        public static final int custom_build_message = R.string.custom_build_message;
        public static final int custom_build_title = R.string.custom_build_title;
        public static final int custom_content_info = R.string.custom_content_info;
        public static final int custom_content_message = R.string.custom_content_message;
        public static final int custom_content_title = R.string.custom_content_title;
        public static final int custom_only_info = R.string.custom_only_info;
        public static final int default_error_message = R.string.default_error_message;
        public static final int default_error_title = R.string.default_error_title;
        public static final int delete_message = R.string.delete_message;
        public static final int delete_other = R.string.delete_other;
        public static final int delete_title = R.string.delete_title;
        public static final int device_message = R.string.device_message;
        public static final int device_title = R.string.device_title;
        public static final int download_message = R.string.download_message;
        public static final int download_started = R.string.download_started;
        public static final int download_title = R.string.download_title;
        public static final int download_toast = R.string.download_toast;
        public static final int error_details_message = R.string.error_details_message;
        public static final int error_message = R.string.error_message;
        public static final int error_title = R.string.error_title;
        public static final int exit_message = R.string.exit_message;
        public static final int exit_title = R.string.exit_title;
        public static final int failed_toast = R.string.failed_toast;
        public static final int info_message = R.string.info_message;
        public static final int info_title = R.string.info_title;
        public static final int later = R.string.later;
        public static final int loading = R.string.loading;
        public static final int login_message = R.string.login_message;
        public static final int long_toast = R.string.long_toast;
        public static final int message_toast = R.string.message_toast;
        public static final int network_message = R.string.network_message;
        public static final int network_title = R.string.network_title;
        public static final int notice_message = R.string.notice_message;
        public static final int notice_title = R.string.notice_title;
        public static final int offline_message = R.string.offline_message;
        public static final int offline_title = R.string.offline_title;
        public static final int ok = R.string.ok;
        public static final int open_issue_options_title = R.string.open_issue_options_title;
        public static final int placeholder_magazine_title = R.string.placeholder_magazine_title;
        public static final int purchase = R.string.purchase;
        public static final int purchase_message = R.string.purchase_message;
        public static final int purchase_title = R.string.purchase_title;
        public static final int read_message = R.string.read_message;
        public static final int read_title = R.string.read_title;
        public static final int remove = R.string.remove;
        public static final int restore_message = R.string.restore_message;
        public static final int restore_title = R.string.restore_title;
        public static final int retry_message = R.string.retry_message;
        public static final int save_message = R.string.save_message;
        public static final int saved_toast = R.string.saved_toast;
        public static final int share_chooser_title = R.string.share_chooser_title;
        /**
         * The plain suffix and its _phone and _tablet variants are three separate ids; nothing
         * here picks between them, so the caller chooses which one to read.
         */
        public static final int share_message_suffix = R.string.share_message_suffix;
        public static final int share_message_suffix_phone = R.string.share_message_suffix_phone;
        public static final int share_message_suffix_tablet = R.string.share_message_suffix_tablet;
        public static final int sign_in = R.string.sign_in;
        public static final int sign_in_message = R.string.sign_in_message;
        public static final int sign_in_skip = R.string.sign_in_skip;
        public static final int sign_in_title = R.string.sign_in_title;
        public static final int store_message = R.string.store_message;
        public static final int subscribe_message = R.string.subscribe_message;
        public static final int subscribe_title = R.string.subscribe_title;
        public static final int title_id = R.string.title_id;
        public static final int update_later = R.string.update_later;
        public static final int update_message = R.string.update_message;
        public static final int update_title = R.string.update_title;
        public static final int upgrade_message = R.string.upgrade_message;
        public static final int use_subscription = R.string.use_subscription;
        public static final int warning_message = R.string.warning_message;
    }

    /**
     * A second holder of drawable ids, apart from Drawables: Drawables has no placeholder field,
     * so code that wants it must name this class, AppResources.drawable.placeholder.
     */
    public static final class drawable {
        public static final int placeholder = R.drawable.placeholder;
    }
}
