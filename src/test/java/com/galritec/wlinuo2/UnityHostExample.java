package com.galritec.wlinuo2;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;

/**
 * The start: Android (Robolectric) launches JanaActivity, then this plays the game's scripts at
 * start and prints each answer and each message the game received.
 * Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        JanaActivity activity = Robolectric.buildActivity(JanaActivity.class, launcher).setup().get();

        activity.EnableInput(true);
        activity.InitPay("", 0, "", "GameRoot", "OnPayMessage");
        Method loadProductList = JanaActivity.class.getDeclaredMethod("LoadProductList");
        loadProductList.setAccessible(true);
        loadProductList.invoke(activity);
        System.out.println("GetStarryID() = " + activity.GetStarryID());
        System.out.println("GetIsFirebaseOpen() = " + activity.GetIsFirebaseOpen());

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("game received " + item.msg);
        }
    }
}
