/*
 * Builds a horizontal capsule holding two pills, one for network and one for server, each a status
 * beacon followed by a localized label, with a thin divider between them. The constructor creates
 * the beacons, wraps each in a pill, adds pill, divider and pill in that order, and then sets an
 * unknown status. Later calls to setStatus normalize the raw strings, pass them to both beacons
 * and give each pill a connected, offline or unknown content description.
 */
package com.privebex.sdk.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Centered, labelled network and server beacons shown by blocking error panels.
 * Localized content descriptions carry the status for accessibility.
 */
final class BlockingStatusDock extends LinearLayout {
    /**
     * Both beacons are kept as fields so setStatus can update them directly on every status
     * change.
     */
    private final ConnectivityStatusBeacon networkBeacon;
    private final ConnectivityStatusBeacon serverBeacon;
    /**
     * The pills, not the beacons, are the views whose content descriptions setStatus replaces.
     */
    private final LinearLayout networkPill;
    private final LinearLayout serverPill;

    BlockingStatusDock(Context context, PanelMetrics metrics) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setPadding(
            metrics.space(18f), metrics.space(7f), metrics.space(18f), metrics.space(7f)
        );
        setBackground(capsuleBackground(context, metrics));
        setElevation(UiMetrics.dp(context, 4));

        networkBeacon = new ConnectivityStatusBeacon(context, metrics);
        networkPill = buildPill(context, metrics, "chsdk_status_network", networkBeacon);
        serverBeacon = new ConnectivityStatusBeacon(context, metrics);
        serverPill = buildPill(context, metrics, "chsdk_status_server", serverBeacon);

        addView(networkPill, wrapParams(0, 0));
        addView(buildDivider(context, metrics), dividerParams(context, metrics));
        // The divider's 14 on each side is the only gap, so it sits centred between the pills.
        addView(serverPill, wrapParams(0, 0));

        // This call means both beacons have a state and both pills have a description before any
        // connectivity status arrives.
        setStatus("unknown", "unknown");
    }

    void setStatus(String networkStatus, String serverStatus) {
        // Each status is normalized once, so the beacon and the isUp/isDown checks see the same
        // value. Any value that is neither up nor down gets the unknown description.
        String normalizedNetwork = AppConnectivityStatus.normalize(networkStatus);
        String normalizedServer = AppConnectivityStatus.normalize(serverStatus);
        networkBeacon.setStatus(normalizedNetwork);
        serverBeacon.setStatus(normalizedServer);
        UiMetrics.contentDescription(networkPill, getContext(),
            AppConnectivityStatus.isUp(normalizedNetwork)
                ? "chsdk_cd_network_connected"
                : AppConnectivityStatus.isDown(normalizedNetwork)
                    ? "chsdk_cd_network_offline"
                    : "chsdk_cd_network_unknown");
        UiMetrics.contentDescription(serverPill, getContext(),
            AppConnectivityStatus.isUp(normalizedServer)
                ? "chsdk_cd_server_connected"
                : AppConnectivityStatus.isDown(normalizedServer)
                    ? "chsdk_cd_server_offline"
                    : "chsdk_cd_server_unknown");
    }

    private LinearLayout buildPill(Context context,
                                   PanelMetrics metrics,
                                   String labelKey,
                                   ConnectivityStatusBeacon beacon) {
        LinearLayout pill = new LinearLayout(context);
        pill.setOrientation(HORIZONTAL);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setPadding(
            metrics.space(4f), metrics.space(2f), metrics.space(4f), metrics.space(2f)
        );

        // Unlike the padding above, this spaced value goes through UiMetrics.dp, and the same
        // number is used for width and height, so the beacon slot is square.
        int beaconSize = UiMetrics.dp(context, metrics.space(10f));
        pill.addView(beacon, new LinearLayout.LayoutParams(beaconSize, beaconSize));

        TextView label = new TextView(context);
        label.setText(StringsOverride.resolve(context, labelKey));
        label.setTextColor(0xFF64748B);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, metrics.text(12f));
        label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        label.setLetterSpacing(0.01f);
        // With no font padding and a single line, the label's height stays close to its text, so
        // CENTER_VERTICAL lines it up with the beacon.
        label.setIncludeFontPadding(false);
        label.setSingleLine(true);
        LinearLayout.LayoutParams labelParams =
            new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(metrics.space(7f), 0, 0, 0);
        pill.addView(label, labelParams);
        return pill;
    }

    private static View buildDivider(Context context, PanelMetrics metrics) {
        View divider = new View(context);
        divider.setBackgroundColor(0x5994A3B8);
        return divider;
    }

    private static GradientDrawable capsuleBackground(Context context, PanelMetrics metrics) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xB8FFFFFF);
        // GradientDrawable limits the radius to half the shorter side, so this very large value
        // gives fully round ends at any height.
        drawable.setCornerRadius(UiMetrics.dp(context, 999));
        // The stroke width is one raw pixel, not converted from dp.
        drawable.setStroke(1, 0xD9FFFFFF);
        return drawable;
    }

    private static LinearLayout.LayoutParams dividerParams(Context context, PanelMetrics metrics) {
        // The divider is one pixel wide, and its height is the dp conversion of space(12).
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            1, UiMetrics.dp(context, metrics.space(12f))
        );
        int margin = metrics.space(14f);
        params.setMargins(margin, 0, margin, 0);
        return params;
    }

    /**
     * Both callers pass zeros, so the pills have no side margins of their own.
     */
    private static LinearLayout.LayoutParams wrapParams(int left, int right) {
        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(left, 0, right, 0);
        return params;
    }
}
