/*
 * The guide 图文教程: an overview, then one section for each row of the guard card's checklist.
 * MainActivity opens it with the int extra "focus", 0 for the top or a row's number.
 */
package com.sytato.companion;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** A scrolling page of cards in the home screen's colours, opened at the asked section. */
public final class GuideActivity extends Activity {

    /** Title and steps; index 0 is the overview, 1 to 4 the checklist rows. */
    private static final String[][] SECTIONS = {
            {"先了解一下",
                    "助手会让手机的无线调试一直开着，电脑随时能连上。按清单顺序完成第 1、2 项必需项，"
                            + "再打开「启用守护」。每一行右边的「? 教程」都会带你回到这里对应的一节。"},
            {"1 开启无线调试",
                    "① 设置 → 关于手机，连续点「版本号」7 次，打开开发者选项。\n"
                            + "② 设置 → 系统 → 开发者选项，打开「无线调试」。\n"
                            + "③ 手机和电脑连接同一个 Wi-Fi。"},
            {"2 电脑端一键配置",
                    "① 在电脑上打开「手机助手」页，用无线调试连上这台手机。\n"
                            + "② 在页面底部点「一键配置」，为守护授予安全设置权限。\n"
                            + "③ 回到手机，清单第 2 行显示「已完成」就好了。"},
            {"3 守护服务常驻",
                    "① 打开「启用守护」开关。\n"
                            + "② 允许助手发通知，并在电池设置里放行后台运行。\n"
                            + "③ 状态行显示「守护中」即已生效：无线调试被关掉会马上写回打开，"
                            + "断网重连后会自动刷新端口。"},
            {"4 开机自动恢复",
                    "① 守护打开并授权后，开机时助手会自动恢复守护。\n"
                            + "② 如果手机限制开机启动，在无障碍设置中启用「局域镜像 · 无线调试守护」作为备用。\n"
                            + "③ 这个服务只用来唤醒守护，不会操作手机。"},
    };

    ScrollView scroller;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        float density = getResources().getDisplayMetrics().density;
        int gap = Math.round(16 * density);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(gap, gap, gap, gap);
        scroller = new ScrollView(this);
        scroller.setBackgroundColor(MainActivity.CANVAS);
        scroller.setFitsSystemWindows(true);
        scroller.addView(page);
        setContentView(scroller);
        page.addView(text("图文教程", 24, MainActivity.INK, true));

        LinearLayout[] cards = new LinearLayout[SECTIONS.length];
        for (int i = 0; i < SECTIONS.length; i++) {
            LinearLayout card = cards[i] = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(gap, gap, gap, gap);
            GradientDrawable white = new GradientDrawable();
            white.setColor(0xffffffff);
            white.setCornerRadius(20 * density);
            white.setStroke(Math.round(density), MainActivity.BORDER);
            card.setBackground(white);
            card.addView(text(SECTIONS[i][0], 18, MainActivity.INK, true));
            card.addView(text(SECTIONS[i][1], 15, MainActivity.MUTED, false));
            LinearLayout.LayoutParams place = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            place.topMargin = gap;
            page.addView(card, place);
        }
        // Once laid out, scroll the asked section to the top; anything else stays at the top.
        int focus = getIntent().getIntExtra("focus", 0);
        if (focus > 0 && focus < cards.length) {
            scroller.post(() -> scroller.scrollTo(0, cards[focus].getTop()));
        }
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setLineSpacing(4, 1);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }
}
