/*
 * What reporting code needs from its host: configuration, notifications, an activity filter, an
 * experiment model provider and a permission helper.
 */
package app.reporting;

import config.AppConfig;
import models.ExperimentModel;
import notifications.NotificationHelper;
import support.ModelProvider;
import support.PermissionHelper;

public interface ReportingEnvironment {
    AppConfig getConfig();
    NotificationHelper getNotifications();
    ReportingFilter createFilter();
    ModelProvider<ExperimentModel> getModelProvider();
    PermissionHelper getHelper();
}
