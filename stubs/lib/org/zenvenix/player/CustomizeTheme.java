// Stand-in for the theme object of the player SDK's PlayerSDKUtils.getCustomizeTheme (org.zenvenix.player), which can't be had: a view of the organization's ICSDKOrgCustomizationSettings.
package org.zenvenix.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import org.zenvenix.creator.restapi.model.organizationSetting.ICSDKOrgCustomizationSettings;
import org.zenvenix.creator.restapi.model.organizationSetting.PopupDesign;
import org.zenvenix.creator.restapi.model.organizationSetting.PopupDesignTheme;
import org.zenvenix.creator.restapi.model.organizationSetting.WidgetIconPos;
import org.zenvenix.creator.restapi.model.organizationSetting.WidgetIconSize;

import java.io.IOException;

import kotlin.Pair;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class CustomizeTheme {

    private final ICSDKOrgCustomizationSettings settings;
    private final OkHttpClient httpClient;

    CustomizeTheme(ICSDKOrgCustomizationSettings settings, OkHttpClient httpClient) {
        this.settings = settings != null ? settings : new ICSDKOrgCustomizationSettings();
        this.httpClient = httpClient;
    }

    public String getBrandLogo() {
        return settings.getLogo();
    }

    public boolean isHideBrandLogo() {
        return isOn(settings.getHideBrandLogo());
    }

    public boolean isPlayAudioEnable() {
        return isOn(settings.getPlayAudio());
    }

    public boolean isShowMeEnable() {
        return isOn(settings.getShowMeSetting());
    }

    public boolean isGuideMeEnable() {
        return isOn(settings.getGuideMeSetting());
    }

    public String getTooltipSelectorColor() {
        return settings.getTooltipColor();
    }

    public String getNotificationHeaderColor() {
        return settings.getNotifications() != null ? settings.getNotifications().getNotifThemeColor() : null;
    }

    /** The step selector style, as JSON. */
    public String getStepSelector() {
        return settings.getSelectorStyle() != null ? new Gson().toJson(settings.getSelectorStyle()) : null;
    }

    /** The step popup theme that the popup design's type selects, as JSON. */
    public String getStepPopupTheme() {
        PopupDesign design = settings.getPopupDesign();
        if (design == null) {
            return null;
        }
        PopupDesignTheme theme;
        if ("classic".equals(design.getType())) {
            theme = design.getClassic();
        } else if ("current".equals(design.getType())) {
            theme = design.getCurrent();
        } else {
            theme = design.getMydefault();
        }
        return theme != null ? new Gson().toJson(theme) : null;
    }

    /** The user labels, as JSON. */
    public String getUserLabels() {
        return settings.getUserLabels() != null ? new Gson().toJson(settings.getUserLabels()) : null;
    }

    public String getLauncherIcon() {
        return settings.getWidgetIconPath();
    }

    /** True for a square widget icon. */
    public boolean getWidgetIconType() {
        return "square".equalsIgnoreCase(settings.getWidgetIconType());
    }

    /** Widget icon width and height; null where not set. */
    public Pair<Integer, Integer> getWidgetSize() {
        WidgetIconSize size = settings.getWidgetIconSize();
        if (size == null) {
            return new Pair<>(null, null);
        }
        return new Pair<>(size.getWidgetIconWidth() != 0 ? size.getWidgetIconWidth() : null,
                size.getWidgetIconHeight() != 0 ? size.getWidgetIconHeight() : null);
    }

    public String getWidgetIconBadgeColor() {
        return settings.getGuideCountWidgetColor();
    }

    public String getWidgetPosition() {
        return settings.getWidgetIconPos();
    }

    public WidgetIconPos getWidgetAxis() {
        return settings.getWidgetIconPosObj() != null ? settings.getWidgetIconPosObj() : new WidgetIconPos();
    }

    /** Shows the brand logo in the view, or hides the view when the organization hides its logo. */
    public void showBrandLogo(@NonNull Context context, @NonNull final ImageView imageView) {
        if (isHideBrandLogo()) {
            imageView.setVisibility(View.GONE);
            return;
        }
        HttpUrl logo = getBrandLogo() != null ? HttpUrl.parse(getBrandLogo()) : null;
        if (logo == null) {
            return;
        }
        final Handler mainThread = new Handler(Looper.getMainLooper());
        httpClient.newCall(new Request.Builder().url(logo).build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        return;
                    }
                    final Bitmap bitmap = BitmapFactory.decodeStream(body.byteStream());
                    if (bitmap != null) {
                        mainThread.post(() -> {
                            imageView.setImageBitmap(bitmap);
                            imageView.setVisibility(View.VISIBLE);
                        });
                    }
                }
            }
        });
    }

    /** A setting the API sends as a boolean, a "1"/"true" string or a number. */
    private static boolean isOn(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            return "1".equals(value) || "true".equalsIgnoreCase((String) value);
        }
        return false;
    }
}
