package com.sytato.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @After
    public void reset() {
        Ui.reset();
    }

    @Test
    public void homeShowsItsCardsAndRepaintsOnlyWhileStarted() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        String shown = Ui.texts(screen.get());
        for (String part : new String[]{"局域镜像助手", "连接电脑", "扫描配对二维码", "共享设置",
                "转发手机媒体声音", "共享时保持屏幕亮起", "电脑触控", "开启触控", "保持无线调试常开",
                "未启用守护。打开上方开关后开始自动恢复。", "已完成 0 / 4 项"}) {
            assertTrue(part, shown.contains(part));
        }

        Ui.pair("sytato://key@desk.example:9000");
        Ui.idle(700);
        assertTrue(Ui.texts(screen.get()).contains("电脑地址 desk.example"));

        screen.stop();
        Ui.pair(null);
        Ui.idle(1400);
        assertTrue(Ui.texts(screen.get()).contains("电脑地址 desk.example"));
    }

    @Test
    public void guideOpensAtTheSectionOfTheTappedLink() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.click(home, "？ 看不懂？点这里看图文教程");
        assertEquals(0, shadowOf(home).getNextStartedActivity().getIntExtra("focus", -1));

        Ui.all(home.getWindow().getDecorView(), "? 教程").get(1).performClick();
        Intent rowTwo = shadowOf(home).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), rowTwo.getComponent().getClassName());
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, rowTwo).setup().get();
        Ui.idle(0);
        View section = (View) Ui.find(guide, "2 电脑端一键配置").getParent();
        assertTrue(section.getTop() > 0);
        assertEquals(section.getTop(), guide.scroller.getScrollY());

        GuideActivity unknown = Robolectric.buildActivity(GuideActivity.class,
                new Intent(home, GuideActivity.class).putExtra("focus", 9)).setup().get();
        Ui.idle(0);
        assertEquals(0, unknown.scroller.getScrollY());
    }
}
