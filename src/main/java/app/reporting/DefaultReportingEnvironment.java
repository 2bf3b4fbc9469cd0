/*
 * Supplies reporting code with the activity's configuration, a notification helper, a model
 * provider and a permission helper.
 */
package app.reporting;

import android.app.Activity;

import config.AppConfig;
import models.ExperimentModel;
import notifications.NotificationHelper;
import permissions.DefaultPermissionHelper;
import support.ModelProvider;
import support.PermissionHelper;

public final class DefaultReportingEnvironment implements ReportingEnvironment {
    private final Activity activity;
    private final AppConfig config;
    private final NotificationHelper notifications;
    private final ModelProvider<ExperimentModel> modelProvider;
    private final PermissionHelper helper;
    private final boolean enabled;

    /**
     * A null modelProvider becomes a new g_2 and a null helper a new DefaultPermissionHelper, so
     * neither getter returns null. Every construction builds a fresh NotificationHelper from the
     * activity.
     */
    public DefaultReportingEnvironment(Activity activity, AppConfig config, ModelProvider<ExperimentModel> modelProvider, PermissionHelper helper, boolean enabled) {
        this.activity = activity;
        this.config = config;
        this.notifications = new NotificationHelper(activity);

        if (modelProvider != null) {
            this.modelProvider = modelProvider;
        } else {
            this.modelProvider = new com.google.firebase.messaging.g_2();
        }

        if (helper != null) {
            this.helper = helper;
        } else {
            this.helper = new DefaultPermissionHelper();
        }

        this.enabled = enabled;
    }

    /**
     * Compares by reference: only the exact Activity instance this environment was built with
     * matches, not another instance of the same class.
     */
    public static boolean isSameActivity(DefaultReportingEnvironment environment, Activity activity) {
        return activity == environment.activity;
    }

    @Override
    public final AppConfig getConfig() {
        return config;
    }

    @Override
    public final NotificationHelper getNotifications() {
        return notifications;
    }

    /**
     * Kind 0 makes ReportingFilter.apply call isSameActivity with this environment, so the filter
     * accepts only this environment's activity.
     */
    @Override
    public final ReportingFilter createFilter() {
        return new ReportingFilter(0, DefaultReportingEnvironment.this);
    }

    @Override
    public final ModelProvider<ExperimentModel> getModelProvider() {
        return this.modelProvider;
    }

    @Override
    public final PermissionHelper getHelper() {
        return this.helper;
    }

    /**
     * Not part of ReportingEnvironment; callers need the concrete type to read it.
     */
    public final boolean isEnabled() {
        return this.enabled;
    }
}
