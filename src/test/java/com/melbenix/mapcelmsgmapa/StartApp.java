/*
 * The start command: signs in, launches the chats screen after its first sync, and prints the
 * title, then either the chat rows or the empty view's text, the latest dialog and the toast
 * count. It then lays the window out at the display size and draws it to a PNG under target.
 * NATIVE graphics mode and the w360dp-h640dp qualifier make the drawing produce real pixels at a
 * fixed size.
 */
package com.melbenix.mapcelmsgmapa;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command (mvn -B test -Dtest=StartApp): opens the app as a person does, with
 * MAPCel logged in, lets the first sync finish, prints what the screen shows and writes a picture
 * of the window to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends HostTest {

    @Test
    public void start() throws IOException {
        host.installMapcel("TOKEN-OP1", "ana");
        ChatsActivity a = host.launchSynced();

        System.out.println("Title: " + a.getSupportActionBar().getTitle());
        ListView lv = a.findViewById(R.id.lv_chats);
        // The list is visible only when there are chats; otherwise the empty-state layout is
        // printed instead.
        if (lv.getVisibility() == View.VISIBLE)
            for (int i = 0; i < lv.getChildCount(); i++)
                System.out.println("Row: " + ((TextView) lv.getChildAt(i).findViewById(R.id.tv_cc_contact_name)).getText());
        else
            System.out.println("Empty view: " + texts(a.findViewById(R.id.ln_sn_msj)));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog: " + (d == null ? "none" : shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage()));
        System.out.println("Toasts: " + ShadowToast.shownToastCount() + ", latest: " + ShadowToast.getTextOfLatestToast());

        View root = a.getWindow().getDecorView();
        // Width and height are the display's pixels under the configured qualifier.
        int w = a.getResources().getDisplayMetrics().widthPixels, h = a.getResources().getDisplayMetrics().heightPixels;
        // Measuring with EXACTLY and then laying out at 0,0,w,h sizes the decor view to the whole
        // display before it is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The relative path resolves against the working directory, which puts the picture under
        // target.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the result.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    /**
     * Collects text depth-first: a TextView returns its own text and a group joins its children's
     * texts with " | ", while any other view gives "". The separator depends on what is already
     * collected, so no separator goes in while the collected text is still empty.
     */
    static String texts(View v) {
        if (v instanceof TextView)
            return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            sb.append(sb.length() > 0 ? " | " : "").append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
