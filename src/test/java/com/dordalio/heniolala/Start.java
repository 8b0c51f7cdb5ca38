/*
 * Launches Activity000 as the home screen would. When -Dscreen is set, it clicks that screen's
 * row, builds the activity the click started, and waits through phone.run for its recycler to
 * fill. With -Dtrack it also scrolls to that row, clicks it and waits for the pause view. Finally
 * it prints every visible text and renders the window into a PNG.
 */
package com.dordalio.heniolala;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens the app as the phone's launcher would (Robolectric stands for the phone, with the stand-in
 * host running), optionally taps the screen named by -Dscreen and on it the track numbered by -Dtrack (from 0),
 * prints the texts shown and writes target/screenshot.png.
 * Run it with the README's start command; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
  @Test
  public void start() throws Exception
  {
    // The phone's part: the host, the services run as the system runs them, media info for what is played.
    final ScreenJobsTest.Phone phone = new ScreenJobsTest.Phone();
    Activity shown = Robolectric.buildActivity(Activity000.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    final String screen = System.getProperty("screen", "");
    if (!screen.isEmpty())
    {
      final Activity000 home = (Activity000) shown;
      // The row clicked is the index of -Dscreen in Activity000.SCREENS, so the name must match an
      // entry exactly.
      shadowOf(home.getListView()).performItemClick(Arrays.asList(Activity000.SCREENS).indexOf(screen));
      final Intent next = shadowOf(home).getNextStartedActivity();
      // Robolectric only records the started intent, so its activity is built here from that same
      // intent, extras included.
      shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
      final RecyclerView list = (RecyclerView) shown.findViewById(R.id.recycler);
      final int track = Integer.getInteger("track", -1);
      // The wait is for more than max(track, 0) items, so -Dtrack=3 needs 4 rows and no track (-1)
      // needs one.
      phone.run(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > Math.max(track, 0));
      if (track >= 0)
      {
        // A row has a view holder only once it is laid out, so it is scrolled into view before it
        // is looked up.
        list.scrollToPosition(track);
        phone.run(() -> list.findViewHolderForAdapterPosition(track) != null);
        list.findViewHolderForAdapterPosition(track).itemView.performClick();
        final View pause = shown.findViewById(R.id.pause);
        phone.run(() -> pause.getVisibility() == View.VISIBLE);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();

    final View root = shown.getWindow().getDecorView();
    printTexts(root);
    // A fixed 480 by 800 layout matching the bitmap, so the picture does not depend on the
    // emulated display size.
    root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 480, 800);
    final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    final File png = new File("target/screenshot.png");
    try (FileOutputStream out = new FileOutputStream(png))
    {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screenshot: " + png.getAbsolutePath());
    phone.off();
  }

  /**
   * Walks the view tree depth first in child order. An invisible or gone view hides its whole
   * subtree, and empty texts are skipped.
   */
  private static void printTexts(View view)
  {
    if (view.getVisibility() != View.VISIBLE)
    {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0)
    {
      System.out.println("text: " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup)
    {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
      {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
