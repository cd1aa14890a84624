/*
 * Help row of the drawer, inflated into itself from a layout, with two links. Each click first
 * logs an analytics event, then opens a URL that the link provider returns for the current
 * context.
 */
package com.bravetro.android.views.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bravetro.android.utils.AnalyticsLogger;
import com.bravetro.android.utils.AppUtils;
import com.bravetro.android.utils.LinkProvider;
import com.webroot.mobile.wifisecurity.R;

public class HelpDrawerItem extends DrawerItem {
    private final TextView knowledgeBaseView, openTicketView;

    public HelpDrawerItem(final Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.drawer_list_help, this);

        knowledgeBaseView = (TextView) findViewById(R.id.knowledgeBaseTextView);
        openTicketView = (TextView) findViewById(R.id.openTicketTextView);

        // Shown whatever visibility the layout gives it.
        knowledgeBaseView.setVisibility(VISIBLE);
        knowledgeBaseView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLogger.logEvent(context, "link_knowledge_base", null);
                AppUtils.openUrl(context, LinkProvider.getKbLink(context));
            }
        });

        // The ticket link is forced visible, enabled and drawn in the enabled menu colour,
        // whatever state the layout sets.
        openTicketView.setVisibility(VISIBLE);
        openTicketView.setTextColor(context.getResources().getColor(R.color.enabled_menu_color));
	    openTicketView.setEnabled(true);
        openTicketView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLogger.logEvent(context, "link_help_ticket", null);
                AppUtils.openUrl(context, LinkProvider.getSupportLink(context));
            }
        });
    }

}
