/*
 * Drives the Ray program end to end through its own Swing window and then checks its geometry
 * methods directly. Each test starts the program through main and finds the frame whose first
 * content component is the Ray panel. It then acts only through mouse presses, wheel events and
 * button clicks sent on the event dispatch thread, and reads back Ray's fields, the stored points
 * in qall and pixels from an offscreen repaint. The rules section instead calls cpLinCir,
 * cpLinLin, cpLinPol, checkInPolygon, calcRefractAng and the coordinate conversions with small
 * hand-made vectors. Much of the checking polls or sleeps, because the trace advances while the
 * test thread waits.
 */
import static java.lang.Math.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What the program offers, each through Ray.main's window, then the rules it rests on. Needs a display (Xvfb). */
class RayTest {
  /**
   * The window and panel are set in start and used by every helper, so nothing here works before
   * start has found them.
   */
  JFrame frame;
  Ray ray;

  @BeforeEach void start() throws Exception {
    Ray.main(new String[0]);
    // Frame.getFrames also returns frames disposed by earlier tests, so the isShowing check keeps
    // only the window opened by this main call.
    for ( Frame f : Frame.getFrames() )
      if ( f.isShowing() && f instanceof JFrame && ((JFrame)f).getContentPane().getComponent(0) instanceof Ray )
        frame = (JFrame)f;
    ray = (Ray)frame.getContentPane().getComponent(0);
    // Blocks until the panel has started and computed its rim radius; every pixel conversion below
    // depends on r, w and h.
    waitFor(() -> ray.startFlag==1 && ray.r>0, 10);
  }

  @AfterEach void stop() throws Exception {
    // Clear is pressed before dispose so that a trace left running or paused is reset before its
    // window goes away.
    edt(() -> ray.btnClear.doClick());
    edt(() -> frame.dispose());
  }

  // ---- jobs ----

  @Test void start_drawsRimAndSource() throws Exception {
    assertTrue(frame.getTitle().contains(Ray.version));
    // The rim radius is half the smaller panel side less a 20 pixel margin, e.g. a 500 by 420
    // panel gives min(480, 400)/2 = 200.
    assertEquals(min(ray.p22.getWidth()-20, ray.p22.getHeight()-20)/2, ray.r);
    assertArrayEquals(new double[] {0, ray.r, 0}, ray.Q0);
    assertEquals(1, ray.paintMode);
    // The rim point opposite the source, (0, -r), must be painted blue.
    int[] s = ray.convGtoS2(0, -ray.r, 0);
    assertTrue(is(image().getRGB(s[0], s[1]), Color.BLUE));
  }

  @Test void aim_setsAngleAndLabel() throws Exception {
    double a = press(ray.w/2+60, ray.h/2+40);
    // Example: with r = 200 the press 60 pixels right and 40 below centre gives atan2(-60, 240),
    // about -14.036 degrees.
    assertEquals(toDegrees(atan2(-60, ray.r+40)), a, 1e-9);
    assertEquals(a, ray.ang, 1e-9);
    waitFor(() -> ray.labAng.getText().equals(new DecimalFormat(".000").format(a)), 5);
  }

  @Test void aimOutOfRim_showsMessage() throws Exception {
    // y = r+5 lies just beyond the source, outside the rim, so the press is refused with a message
    // that answer reads and dismisses.
    press(model(0.8*ray.r, ray.r+5));
    assertEquals("光の発射角度未指定または不正", answer(0));
    edt(() -> ray.cbShape.setSelectedIndex(2));	// 正方形: |ang| < 45
    // A point seen 50 degrees from straight down is refused by the square, while 40 degrees is
    // accepted without any dialog.
    press(model(-0.5*ray.r*tan(toRadians(50)), ray.r/2));
    assertEquals("光の発射角度未指定または不正", answer(0));
    double a = press(model(-0.5*ray.r*tan(toRadians(40)), ray.r/2));
    assertNull(pane());
    assertEquals(a, ray.ang, 1e-9);
    press(model(0.8*ray.r, ray.r+5));	// 不正な点は前の角度を残す
    assertEquals("光の発射角度未指定または不正", answer(0));
    assertEquals(a, ray.ang, 1e-9);
  }

  @Test void hit_bouncesOnCirclePausesAndRestarts() throws Exception {
    double a = toRadians(aim(25));
    fast();
    click(ray.btnHit);
    // fast has lowered slp first so that the bounces come quickly.
    waitFor(() -> ray.iq > 6, 20);
    // While a trace runs, the shape, barrier, reflection and chk1 controls are all disabled.
    assertFalse(ray.cbShape.isEnabled() || ray.cbBarrier.isEnabled() || ray.cbReflect.isEnabled() || ray.chk1.isEnabled());
    double[][] q = pause();
    assertEquals("restart", ray.btnHit.getText());
    // After 200 ms the count has not grown, which shows that the pause holds.
    Thread.sleep(200);
    assertEquals(q.length, ray.iq);
    assertArrayEquals(q[q.length-1], ray.Q, 1e-9);
    for ( int k=1; k<q.length; k++ ) {
      // Every stored point after the source lies on the rim; with r = 200 and a 25 degree aim each
      // chord is 400*cos(25°), about 362.5.
      assertEquals(ray.r, hypot(q[k][0], q[k][1]), 1e-6);
      assertEquals(2*ray.r*cos(a), dist(q[k-1], q[k]), 1e-6);	// 円内の正反射: 弦の長さは一定
    }
    // The label counts bounces, so it is the number of points minus the source.
    waitFor(() -> ray.labNum.getText().equals(""+(q.length-1)), 5);
    click(ray.btnHit);
    assertEquals("一時停止", ray.btnHit.getText());
    // Pressing restart resumes from the paused state rather than starting over, so the count grows
    // past the snapshot.
    waitFor(() -> ray.iq > q.length, 20);
  }

  @Test void clear_returnsLightToSource() throws Exception {
    aim(20);
    click(ray.btnHit);
    waitFor(() -> ray.iq > 2, 20);
    click(ray.btnClear);
    Thread.sleep(300);
    assertEquals(0, ray.iq);
    assertArrayEquals(ray.Q0, ray.Q);
    assertEquals("Hit", ray.btnHit.getText());
    assertTrue(ray.cbShape.isEnabled() && ray.cbBarrier.isEnabled() && ray.cbReflect.isEnabled() && ray.chk1.isEnabled());
  }

  @Test void polygonRim_bouncesOnEdgesWithEqualAngles() throws Exception {
    edt(() -> ray.cbShape.setSelectedIndex(3));	// 正５角形
    assertEquals(5, ray.shape);
    aim(20);
    double[][] q = run(8);
    for ( int k=1; k<q.length-1; k++ ) {
      // Vertex 0 sits at polar angle π/2, the source side, and the +10 keeps the floor positive
      // before the modulo; a hit at -π/2 gives -2.5+10 = 7.5, floor 7, so edge 2.
      int j = (int)floor((atan2(q[k][1], q[k][0]) - PI/2) / (2*PI/5) + 10) % 5;	// 辺 j: 頂点 j と j+1 の間
      // e is the direction of the outward normal of edge j, halfway between its two vertices.
      double e = 2*PI*(j+0.5)/5 + PI/2;
      // Each edge lies at the apothem r·cos(π/5) from the centre, so the hit point's projection on
      // that normal must equal it.
      assertEquals(ray.r*cos(PI/5), q[k][0]*cos(e) + q[k][1]*sin(e), 1e-6);
      assertMirror(sub(q[k], q[k-1]), sub(q[k+1], q[k]), new double[] {cos(e), sin(e)});
    }
  }

  @Test void circleBarrier_isDrawnAndReflects() throws Exception {
    edt(() -> ray.cbBarrier.setSelectedIndex(2));	// 円形バリア
    double[] c = {ray.bx0, ray.by0};
    // Aiming at a point half a barrier radius right of the barrier centre makes the first segment
    // cross the barrier.
    double rb = ray.rba, a = toRadians(press(model(c[0]+rb/2, c[1])));
    double[][] q = run(3);
    double[] d = {-sin(a), -cos(a)}, p = sub(new double[] {0, ray.r}, c);
    // Solves |p + t·d| = rb for the smaller root, the near crossing of the barrier circle seen
    // from the source.
    double b = p[0]*d[0]+p[1]*d[1], t = -b - sqrt(b*b - (p[0]*p[0]+p[1]*p[1]-rb*rb));
    assertArrayEquals(new double[] {d[0]*t, ray.r+d[1]*t}, new double[] {q[1][0], q[1][1]}, 1e-6);
    assertMirror(sub(q[1], q[0]), sub(q[2], q[1]), sub(q[1], c));
    // The barrier's rightmost point must be painted black.
    int[] s = ray.convGtoS2(c[0]+rb, c[1], 0);
    assertTrue(is(image().getRGB(s[0], s[1]), Color.BLACK));
  }

  @Test void reflectionModes_turnEachBounce() throws Exception {
    aim(30);
    for ( int m=0; m<4; m++ ) {
      int mode = m;
      edt(() -> ray.cbReflect.setSelectedIndex(mode));
      double[][] q = run(8);
      double sum = 0;
      for ( int k=1; k<q.length-1; k++ ) {
        double[] n = {q[k][0], q[k][1]};
        // turn is how much the angle to the rim normal, the radius through the hit point, changes
        // at a bounce: 0 for mode 0, +1 degree for mode 2, -1 for mode 3.
        double turn = angle(sub(q[k+1], q[k]), n) - angle(sub(q[k], q[k-1]), n);
        if ( m==1 ) assertTrue(abs(turn) < 1+1e-9, "乱反射 "+turn);
        else assertEquals(m==0 ? 0 : m==2 ? 1 : -1, turn, 1e-6);
        sum += abs(turn);
      }
      // Mode 1 turns by at most a degree each bounce and must not be zero throughout.
      if ( m==1 ) assertTrue(sum > 0);
      // Clear between modes so that each run starts again from the source.
      click(ray.btnClear);
    }
  }

  @Test void refraction_followsSnellThroughClosedBarrier() throws Exception {
    edt(() -> ray.cbBarrier.setSelectedIndex(2));
    // With chk1 set, the circular barrier is drawn green and the light passes through it.
    click(ray.chk1);
    double[] c = {ray.bx0, ray.by0};
    int[] s = ray.convGtoS2(c[0]+ray.rba, c[1], 0);
    assertTrue(is(image().getRGB(s[0], s[1]), Color.GREEN));
    press(model(c[0]+ray.rba/2, c[1]));
    double[][] q = run(3);
    // The radial directions at the entry point and the exit point serve as the surface normals.
    double[] n1 = sub(q[1], c), n2 = sub(q[2], c);
    assertEquals(ray.rba, hypot(n2[0], n2[1]), 1e-6);
    // Snell's law with index 1.6 inside: the sine of the outside angle is 1.6 times the sine of
    // the inside angle, both at entry and at exit.
    assertEquals(sin(toRadians(angle(sub(q[1], q[0]), n1))), 1.6*sin(toRadians(angle(sub(q[2], q[1]), n1))), 1e-9);
    assertEquals(sin(toRadians(angle(sub(q[3], q[2]), n2))), 1.6*sin(toRadians(angle(sub(q[2], q[1]), n2))), 1e-9);
  }

  @Test void traceModes_paintAndSeparatorFallsBack() throws Exception {
    aim(25);
    run(8);
    edt(() -> ray.cb1.setSelectedIndex(0));
    BufferedImage none = image();
    // Mode 0 leaves no magenta or green trace pixels, mode 1 paints magenta only, and mode 2 adds
    // green.
    assertFalse(has(none, Color.MAGENTA) || has(none, Color.GREEN));
    edt(() -> ray.cb1.setSelectedIndex(1));
    BufferedImage one = image();
    assertTrue(has(one, Color.MAGENTA) && !has(one, Color.GREEN));
    edt(() -> ray.cb1.setSelectedIndex(2));
    assertTrue(has(image(), Color.GREEN));
    edt(() -> ray.cb1.setSelectedIndex(3));
    // Choosing index 3 leaves the selection and paintMode at 2.
    assertEquals(2, ray.cb1.getSelectedIndex());
    assertEquals(2, ray.paintMode);
  }

  @Test void optionParameters_setIndexAndOpt1() throws Exception {
    // "n1.33" sets refraction and "o1" sets opt1, while an empty entry and Cancel (null) must
    // leave both values as they were.
    String[] input = {"n1.33", "o1", "", null};
    for ( String in : input ) {
      // invokeLater is used because the modal dialog would block invokeAndWait until it closed.
      SwingUtilities.invokeLater(() -> ray.cb1.setSelectedIndex(4));
      JOptionPane p = waitPane();
      if ( in==null ) edt(() -> buttons(p).get(1).doClick());
      else edt(() -> { find(p, JTextField.class).setText(in); buttons(p).get(0).doClick(); });
      // After each dialog closes, the selection goes back to index 1.
      waitFor(() -> pane()==null && ray.cb1.getSelectedIndex()==1, 5);
    }
    assertEquals(1.33, ray.refraction);
    assertEquals(1, ray.opt1);
  }

  @Test void view_wheelTurnsAndResetRestores() throws Exception {
    int wb = ray.p12b.getWidth();
    // Each quarter of p12b drives one view value: three notches in the first move alpha from -90
    // to -75, 5 degrees a notch.
    wheel(ray.p12b, wb/8, 3);
    wheel(ray.p12b, wb*3/8, 20);
    wheel(ray.p12b, wb*5/8, 100);
    wheel(ray.p12b, wb*7/8, 100);
    assertEquals(-75, ray.alpha);
    // Twenty notches at 5 degrees would give 190, yet beta ends at 180.
    assertEquals(180, ray.beta);
    assertEquals(5, ray.sf, 1e-9);
    assertEquals(1, ray.slp);
    // A wheel on the drawing panel turns alpha too: -75 + 2*5 = -65.
    wheel(ray.p22, ray.w/2, 2);
    assertEquals(-65, ray.alpha);
    click(ray.btnReset);
    assertEquals(-90, ray.alpha);
    assertEquals(90, ray.beta);
    assertEquals(1, ray.sf);
    assertEquals(20, ray.slp);
  }

  @Test void pointLimit_stopsRun() throws Exception {
    aim(25);
    fast();
    click(ray.btnHit);
    // The run needs thousands of points before the limit message appears, hence the long wait.
    waitFor(() -> pane()!=null, 300);
    assertEquals("計算点数が5000をオーバー", answer(0));
    waitFor(() -> ray.btnHit.getText().equals("Hit"), 5);
    // After the limit message is dismissed, the trace is reset to no stored points.
    assertEquals(0, ray.iq);
  }

  // ---- rules ----

  @Test void cpLinCir_nearFarAndBehind() {
    double[] q2 = new double[3], v2 = new double[3], o = new double[3];
    double[] q = {-10, 0, 0}, v = {1, 0, 0};
    // Line from (-10, 0) along +x against a radius 2 circle at the origin: mode 0 gives the near
    // crossing x = -2 at distance 8, reflected back along -x.
    assertEquals(1, ray.cpLinCir(0, q, v, new double[] {0, 0, 0}, 2, q2, v2, o));
    assertArrayEquals(new double[] {-2, 0, 8}, new double[] {q2[0], q2[1], o[2]}, 1e-9);
    assertArrayEquals(new double[] {-1, 0, 0}, v2, 1e-9);
    // Mode 1 gives the far crossing x = 2 at distance 12.
    assertEquals(1, ray.cpLinCir(1, q, v, new double[] {0, 0, 0}, 2, q2, v2, o));
    assertArrayEquals(new double[] {2, 0, 12}, new double[] {q2[0], q2[1], o[2]}, 1e-9);
    // A circle centred behind the start point gives no hit.
    assertEquals(0, ray.cpLinCir(0, q, v, new double[] {-20, 0, 0}, 2, q2, v2, o));
  }

  @Test void cpLinLin_parallelAndOutsideMiss() {
    double[] q2 = new double[3], v2 = new double[3], o = new double[3], q = {0, 0, 0}, v = {1, 0, 0};
    // A segment parallel to the line misses, and so does one whose span (x = 1, y from 2 to 3)
    // does not reach y = 0.
    assertEquals(0, ray.cpLinLin(q, v, new double[] {1, 1, 0}, new double[] {3, 1, 0}, q2, v2, o));
    assertEquals(0, ray.cpLinLin(q, v, new double[] {1, 2, 0}, new double[] {1, 3, 0}, q2, v2, o));
    // A 45 degree line meets the vertical segment at (1, 1), leaves mirrored to (-√.5, √.5), and
    // reports π/4 in o[0].
    assertEquals(1, ray.cpLinLin(q, new double[] {sqrt(.5), sqrt(.5), 0}, new double[] {1, -1, 0}, new double[] {1, 3, 0}, q2, v2, o));
    assertArrayEquals(new double[] {1, 1, -sqrt(.5), sqrt(.5)}, new double[] {q2[0], q2[1], v2[0], v2[1]}, 1e-9);
    assertEquals(PI/4, o[0], 1e-9);
  }

  @Test void polygons_openLacksEdgeZeroAndInsideTest() {
    double[] q2 = new double[3], v2 = new double[3], o = new double[3], q = {-2, 2, 0}, v = {sqrt(.5), -sqrt(.5), 0}, c = new double[3];
    assertEquals(1, ray.cpLinPol(0, q, v, c, 1, 4, 0, q2, v2, o));	// 辺0: (0,1)-(-1,0)
    assertArrayEquals(new double[] {-.5, .5}, new double[] {q2[0], q2[1]}, 1e-9);
    // With -4 the polygon is open, without edge 0, so the same line passes through to the opposite
    // edge at (.5, -.5) and returns -1.
    assertEquals(-1, ray.cpLinPol(0, q, v, c, 1, -4, 0, q2, v2, o));
    assertArrayEquals(new double[] {.5, -.5}, new double[] {q2[0], q2[1]}, 1e-9);
    // (.2, .2) has |x|+|y| below 1 and counts as inside, while (.6, .6) lies above it and does
    // not.
    assertEquals(1, ray.checkInPolygon(new double[] {.2, .2, 0}, new double[] {4, 0, 0, 1, 0}));
    assertEquals(0, ray.checkInPolygon(new double[] {.6, .6, 0}, new double[] {4, 0, 0, 1, 0}));
  }

  @Test void calcRefractAng_reflectsPastCriticalAngle() {
    double[] v = {0, -1, 0}, v2 = {0, 1, 0};
    // An angle of 0.5 rad below the critical angle refracts to asin(sin 0.5 / 1.6) and leaves
    // inBar at 1.
    assertEquals(asin(sin(.5)/1.6), ray.calcRefractAng(.5, v, new double[] {sin(.5), cos(.5), 0}), 1e-12);
    assertEquals(1, ray.inBar);
    // 1.0 rad is past the critical angle, about 0.675 rad, so the incidence angle comes back
    // unchanged and v2 is kept.
    assertEquals(1.0, ray.calcRefractAng(1.0, v, v2));	// asin(1/1.6) より大きい
    assertArrayEquals(new double[] {0, 1, 0}, v2);
    assertEquals(1, ray.inBar);
  }

  @Test void convS2toG_undoesConvGtoS2InTurnedView() throws Exception {
    // Seven notches on the panel set alpha to -55, and -6 on the second quarter sets beta to 90 -
    // 30 = 60, so the round trip runs through a turned view.
    wheel(ray.p22, ray.w/2, 7);
    wheel(ray.p12b, ray.p12b.getWidth()*3/8, -6);
    wheel(ray.p12b, ray.p12b.getWidth()*5/8, 5);
    assertEquals(60, ray.beta);
    double[] q = {37.5, -81.25, 0}, back = ray.convS2toG(ray.convGtoS2(q));
    // Screen coordinates are whole pixels, so the round trip is only accurate to about a pixel.
    assertEquals(q[0], back[0], 1.5);
    assertEquals(q[1], back[1], 1.5);
  }

  // ---- helpers ----

  static void edt(Runnable r) throws Exception { SwingUtilities.invokeAndWait(r); }

  static void click(AbstractButton b) throws Exception { edt(b::doClick); }

  static void waitFor(BooleanSupplier ok, int seconds) throws Exception {
    // Polls every 20 ms and fails with "timed out" once the deadline passes.
    for ( long end = System.currentTimeMillis()+seconds*1000L; !ok.getAsBoolean(); Thread.sleep(20) )
      assertTrue(System.currentTimeMillis() < end, "timed out");
  }

  int[] model(double x, double y) { return ray.convGtoS2(x, y, 0); }

  /** Presses the drawing panel at pixel (x, y); returns the launch angle that pixel stands for. */
  double press(int x, int y) throws Exception {
    // invokeLater keeps the caller from blocking if the press opens a modal message; the empty
    // invokeAndWait behind it returns once the press has been handled or its dialog is pumping
    // events.
    SwingUtilities.invokeLater(() -> ray.p22.dispatchEvent(new MouseEvent(ray.p22, MouseEvent.MOUSE_PRESSED,
      System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1)));
    edt(() -> { });
    // Computed independently of Ray: the source sits r pixels above the panel centre at one pixel
    // per unit in the default view.
    return toDegrees(atan2(-(x-ray.w/2), ray.r+(y-ray.h/2)));
  }

  double press(int[] s) throws Exception { return press(s[0], s[1]); }

  /** Aims about deg degrees from straight down. */
  double aim(double deg) throws Exception { return press(model(-0.5*ray.r*tan(toRadians(deg)), ray.r/2)); }

  void wheel(Component c, int x, int rot) throws Exception {
    edt(() -> c.dispatchEvent(new MouseWheelEvent(c, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0,
      x, c.getHeight()/2, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rot)));
  }

  /**
   * Ten notches on the fourth quarter lower slp, the same value that 100 notches take from 20 to 1
   * above.
   */
  void fast() throws Exception { wheel(ray.p12b, ray.p12b.getWidth()*7/8, 10); }

  /** Hit, wait for more than n stored points, pause; the stored points once the last move has ended. */
  double[][] run(int n) throws Exception {
    fast();
    click(ray.btnHit);
    waitFor(() -> ray.iq > n, 30);
    return pause();
  }

  double[][] pause() throws Exception {
    click(ray.btnHit);
    // The sleep lets the last move finish; the points are then cloned so that later runs cannot
    // change the snapshot.
    Thread.sleep(300);
    double[][] q = new double[ray.iq][];
    for ( int i=0; i<q.length; i++ ) q[i] = ray.qall[i].clone();
    return q;
  }

  BufferedImage image() throws Exception {
    BufferedImage img = new BufferedImage(ray.p22.getWidth(), ray.p22.getHeight(), BufferedImage.TYPE_INT_RGB);
    // Paints the panel onto an offscreen RGB image on the EDT so that pixel colours can be
    // checked.
    edt(() -> { Graphics g = img.getGraphics(); ray.p22.paint(g); g.dispose(); });
    return img;
  }

  /**
   * Compares only the RGB bits and ignores alpha.
   */
  static boolean is(int rgb, Color c) { return (rgb & 0xffffff) == (c.getRGB() & 0xffffff); }

  static boolean has(BufferedImage img, Color c) {
    for ( int x=0; x<img.getWidth(); x++ )
      for ( int y=0; y<img.getHeight(); y++ )
        if ( is(img.getRGB(x, y), c) ) return true;
    return false;
  }

  /** The option pane of a showing dialog, or null. */
  static JOptionPane pane() {
    for ( Window w : Window.getWindows() )
      if ( w instanceof JDialog && w.isShowing() ) {
        JOptionPane p = find(w, JOptionPane.class);
        if ( p!=null ) return p;
      }
    return null;
  }

  static JOptionPane waitPane() throws Exception {
    waitFor(() -> pane()!=null, 10);
    return pane();
  }

  /** Reads the shown message and presses button i. */
  static String answer(int i) throws Exception {
    JOptionPane p = waitPane();
    edt(() -> buttons(p).get(i).doClick());
    // The message is read from the pane after the click; the pane keeps it once closed.
    return ""+p.getMessage();
  }

  static <T> T find(Component c, Class<T> type) {
    // Depth-first search that returns the first component of the type, or null.
    if ( type.isInstance(c) ) return type.cast(c);
    if ( c instanceof Container )
      for ( Component k : ((Container)c).getComponents() ) {
        T t = find(k, type);
        if ( t!=null ) return t;
      }
    return null;
  }

  static List<JButton> buttons(Container c) {
    List<JButton> l = new ArrayList<>();
    for ( Component k : c.getComponents() ) {
      if ( k instanceof JButton ) l.add((JButton)k);
      else if ( k instanceof Container ) l.addAll(buttons((Container)k));
    }
    return l;
  }

  static double[] sub(double[] a, double[] b) { return new double[] {a[0]-b[0], a[1]-b[1]}; }

  static double dist(double[] a, double[] b) { return hypot(a[0]-b[0], a[1]-b[1]); }

  /** Angle in degrees between the line of d and that of n. */
  static double angle(double[] d, double[] n) {
    // The absolute dot product measures between lines, not directions, so the result lies from 0
    // to 90 degrees.
    return toDegrees(acos(abs(d[0]*n[0]+d[1]*n[1]) / hypot(d[0], d[1]) / hypot(n[0], n[1])));
  }

  static void assertMirror(double[] in, double[] out, double[] n) {
    double l = hypot(in[0], in[1]), m = hypot(out[0], out[1]), nn = hypot(n[0], n[1]);
    // Mirrors in about n as in - 2(in·n/|n|²)n; both sides are normalised, so neither the lengths
    // nor the scale of n matter.
    double dn = (in[0]*n[0]+in[1]*n[1]) / (nn*nn);
    assertArrayEquals(new double[] {(in[0]-2*dn*n[0])/l, (in[1]-2*dn*n[1])/l}, new double[] {out[0]/m, out[1]/m}, 1e-6);
  }
}
