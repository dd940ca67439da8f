/*
 * Animates a ray of light bouncing inside a circular or regular-polygon wall of radius r centred
 * on the origin, optionally around one or several barriers, and draws the path from an adjustable
 * viewing angle. A click on the lower panel picks the launch direction from the start point at the
 * top of the wall. Hit then starts a thread whose run loop finds each next hit with checkBarrier
 * or the wall intersection, animates the move, and turns the direction with calcReflectAng or
 * calcRefractAng. setSC2's basis vectors feed convGtoS2 and convS2toG. The thread, mouse handlers
 * and paint code share fields such as Q, qall, iq, runFlag, rba and bx0, and the mouse handlers do
 * nothing until setShape has set startFlag.
 */
import static java.lang.Math.*;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Polygon;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Serves as its own Runnable, so the animation thread and the event thread read and write the same
 * instance fields.
 */
public class Ray extends JApplet implements Runnable
{
  static String version = "[Ver 1.3]";
  static int    appletMode = 1;	// appletモードか否か
  Ray pf = this;		// 自インスタンスの参照

  Thread th;
  /**
   * runFlag is 0 when stopped, 1 while the ray moves and 2 while paused; the run loop returns on 0
   * and idles on 2. startFlag stays 0 until setShape first runs, and the mouse handlers ignore
   * input until then.
   */
  int startFlag = 0, runFlag = 0;
  /**
   * Index chosen in cb1: 0 draws no trail, 1 one colour, 2 cycles through col. The
   * setSelectedIndex(1) call in init replaces this starting value with 1.
   */
  int paintMode = 2;

  JPanel p1=new JPanel(), p11=new JPanel(), p12=new JPanel(), p12a=new JPanel(), p12b, p2=new JPanel(), p22;
  JLabel labAngh=new JLabel("光の投射角度（α）",JLabel.CENTER), labNumh=new JLabel("光の反射回数（iq）",JLabel.CENTER),
      labAng=new JLabel("0",JLabel.CENTER), labNum=new JLabel("0",JLabel.CENTER),
      labAih=new JLabel("光の入射角",JLabel.CENTER), labArh=new JLabel("反射/屈折角",JLabel.CENTER),
      labAi=new JLabel("0",JLabel.CENTER), labAr=new JLabel("0",JLabel.CENTER);
  Object[] itemShape = new Object[] { "円","正３角形","正方形","正５角形","正６角形","正８角形","正１２角形","正２０角形"},
      itemBarrier = new Object[] { "バリアなし","線分バリア","円形バリア","３角形バリア","４角形バリア","５角形バリア",
      "６角形バリア","８角形バリア","１２角形バリア","２０角形バリア","３角形バリア（開）","４角形バリア（開）",
      "５角形バリア（開）","６角形バリア（開）","８角形バリア（開）","１２角形バリア（開）","２０角形バリア（開）",
      "円形バリア（複数）","多角形バリア（複数）","円形バリア小（複数）","多角形バリア小（複数）"},
      itemR = new Object[] { "正反射","乱反射","漸増反射","漸減反射"}, itemP = new Object[] { "軌跡表示なし","軌跡表示１色","軌跡表示多色","--------","option param."};
  /**
   * Parallel by index to itemShape and itemBarrier. itemS gives the wall's side count, with 0 for
   * a circle. itemB gives the barrier code, where a negative value means an open polygon and 101
   * to 104 mean several barriers.
   */
  int[] itemS = new int[] { 0,3,4,5,6,8,12,20 },
      itemB = new int[] { 0,1,2,3,4,5,6,8,12,20,-3,-4,-5,-6,-8,-12,-20,101,102,103,104};
  JCheckBox chk1 = new JCheckBox("屈折");
  JButton btnHit = new JButton("Hit"),  btnClear= new JButton("Clear（中止）"), btnReset = new JButton("Reset");
  JComboBox cbShape = new JComboBox(itemShape), cbBarrier = new JComboBox(itemBarrier),
      cbReflect = new JComboBox(itemR), cb1 = new JComboBox(itemP);
  /**
   * NQ caps the number of stored hit points; iq counts the points stored, including the start
   * point.
   */
  int NQ=5000, iq=0;
  /**
   * One row per hit point as x, y, z; the row of the segment being animated is rewritten at every
   * sub-step.
   */
  double[][] qall = new double[NQ][3];
  /**
   * Ex, Ey and Ez are the view basis built by setSC2; Q0 is the start point on the wall, Q the
   * current point and Qa the clicked aiming point.
   */
  double[] Ex=new double[3], Ey=new double[3], Ez=new double[3], Q0=new double[3], Q=new double[3], Qa=new double[3];
  /**
   * Screen pixels of Q and Qa, cached so the wheel handlers and paint can reuse them.
   */
  int[] Qs2=new int[2], QAs2=new int[2];
  int rb = 5;		// 現在点表示用円の半径
  Random rand = new Random();
  /**
   * ang is the launch angle in degrees, where 0 means straight down and a negative value aims
   * right; angI and angR hold radians.
   */
  double ang, angI, angR;
  int inBar = 0;		// 光がバリア内にあるか否か（屈折用）
  int ref = 0;			// 0=正反射、1=乱反射、2=漸増反射、3=漸減反射
  int shape = 0;		// 外輪形状（n角形、0=円）
  int barrier = 0, nbarrier;	// バリア形状（0=なし、1=線、2=円、3～20=n角形、負=開いたn角形、101～104=複数）
  double bx1, by1, bx2, by2,	// バリア線分用
    bx0, by0, rba, bang;		// 円形及び多角形用
  int NBAR = 5;
  double[][] bar = new double[NBAR][5];	// nnn角形、cx、cy、radius, angle

  double refraction = 1.6;
  /**
   * When 1, cpLinPol2 accepts a hit on an open polygon even if that point lies inside another
   * barrier.
   */
  int opt1 = 0;

  /**
   * r is the wall radius in world units and is fixed by the first paint; slp is the delay in
   * milliseconds between animation steps.
   */
  int r, slp = 20;
  /**
   * w and h are the drawing panel's size and wb and hb the control strip's, refreshed by each
   * panel's paint.
   */
  int w, h, wb, hb;
  int dx=10, dy=10;
  /**
   * View angles in degrees. With sf=1, these defaults give a top-down view in which world x maps
   * right and world y maps up.
   */
  int alpha=-90, beta=90;
  double sf=1;
  // 多色軌跡表示用の色
  Color[] col= { Color.RED, Color.GREEN, Color.BLUE, Color.MAGENTA, Color.YELLOW, Color.CYAN, Color.GRAY, Color.BLACK, Color.PINK, Color.ORANGE };
  DecimalFormat df= new DecimalFormat(".000");

  /** アプリケーションとして起動（appletMode = 0） */
  public static void main (String[] args)
  { appletMode = 0;

    JFrame frame = new JFrame ("iRay Reflect: 光の反射　"+version);
    // The String constructor calls init itself, because no applet container does so when run as an
    // application.
    frame.getContentPane ().add (new Ray("Win"));
    frame.setSize (780, 650);
    frame.setVisible (true);
    frame.setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
  }

  public Ray() { }

  public Ray(String s)	/* form Window ... (Java Application ) */
  { init(); }

  /* form html ... (java Applet) */
  public void init()
  { Container cp = getContentPane ();
    cp.setLayout(new BorderLayout());
    Border bd1=BorderFactory.createLineBorder(Color.GREEN,1),
	   bd=BorderFactory.createLineBorder(Color.ORANGE,2);

    p1.setLayout(new GridLayout(1,2));
    p11.setLayout(new GridLayout(4,2));
    p11.add(labAngh); setBF1(labAngh);
    p11.add(labNumh);  setBF1(labNumh);
    p11.add(labAng);  setBF2(labAng);
    p11.add(labNum);  setBF2(labNum);
    p11.add(cbShape); cbShape.setBorder(bd1);
    p11.add(cbBarrier); cbBarrier.setBorder(bd1);
    p11.add(btnHit); btnHit.setBackground(Color.GREEN);
    p11.add(btnClear); btnClear.setBackground(Color.GREEN);
    p1.add(p11);

    p12.setLayout(new GridLayout(2,1));
    p12a.setLayout(new GridLayout(2,4));
    p12a.add(labAih); setBF1(labAih);
    p12a.add(labArh); setBF1(labArh);
    p12a.add(cbReflect); cbReflect.setBorder(bd1);
    p12a.add(cb1); cb1.setBorder(bd1);
    p12a.add(labAi); setBF2(labAi);
    p12a.add(labAr); setBF2(labAr);
    p12a.add(chk1); chk1.setBackground(new Color(0xffcccc));
    p12a.add(btnReset);
    p12.add(p12a);

    // Records the strip's size before drawing, so the wheel handler can split it into four equal
    // zones.
    p12b = new JPanel() {
      public void paint(Graphics g) {
	super.paint(g);
	wb = getWidth();
	hb = getHeight();
	paintP12b(g);
      }
    };
    p12b.setBorder(bd);
    p12.add(p12b);
    p12b.addMouseWheelListener(new MouseWheelListener() {
      public void mouseWheelMoved(MouseWheelEvent e) {
        mouseP12bw(e);
      }
    });
    p1.add(p12);
    cp.add(p1, BorderLayout.NORTH);

    p2.setLayout(new GridLayout(1,1));
    // Records the panel's size before drawing, so convGtoS2 centres world coordinates on the
    // current panel.
    p22 = new JPanel() {
      public void paint(Graphics g) {
	super.paint(g);
	w = getWidth();
	h = getHeight();
	paintP22(g);
      }
    };
    p22.setBorder(bd);
    p2.add(p22);
    p22.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        mouseP22(e);
      }
    });
    p22.addMouseWheelListener(new MouseWheelListener() {
	public void mouseWheelMoved(MouseWheelEvent e) {
	  mouseP22w(e);
	}
    });

    cp.add(p2, BorderLayout.CENTER);

    // event handler for JButton
    ActionListener oh;
    oh = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
	Object ob = e.getSource();
	if ( ob == btnHit )
	  hit(1);
	else if ( ob == btnClear )
	  hit(0);
	else if ( ob == btnReset )
	  resetView();
	else if ( ob == chk1 )
	  { }
	// The check box reaches this listener only for this repaint, which recolours the barriers that
	// can refract in drawBarrier.
	repaint();
      }
    };
    btnHit.addActionListener(oh);
    btnClear.addActionListener(oh);
    btnReset.addActionListener(oh);
    chk1.addActionListener(oh);

    // event handler for Combo Box
    ItemListener oh2 = new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
	// A combo box change fires a deselect for the old item and a select for the new one; handling
	// only the select makes each change act once.
	if ( e.getStateChange() == ItemEvent.DESELECTED )
	  return;
	Object o = e.getSource();
	if ( o == cb1 )
	  setPaintMode();
	else if ( o == cbShape )
	  setShape();
	else if ( o == cbBarrier )
	  setBarrier();
	else if ( o == cbReflect )
	  setReflect();
      }
    };
    cb1.addItemListener(oh2);
    cbShape.addItemListener(oh2);
    cbBarrier.addItemListener(oh2);
    cbReflect.addItemListener(oh2);

    // initialize
    cb1.setSelectedIndex(1);
    // The selection just above fires oh2 at once, so setPaintMode has already set paintMode to 1.
    repaint();
  }

  /**
   * Turns the mirror direction v2 in place for the non-specular modes and returns the outgoing
   * angle from the normal in radians. Rays within 5 degrees of grazing stay mirrored. ref 1 draws
   * a turn in [-1, 1) degrees with a fresh time seed on each call, ref 2 adds one degree and ref 3
   * removes one. The sign of the cross product of v and v2 chooses the rotation that moves v2
   * toward v, growing the outgoing angle by agr. For example, ag of 30 degrees with ref 2 returns
   * 31 degrees.
   */
  public double calcReflectAng(double ag, double[] v, double[] v2) // v:反射前の光線の方向、v2:反射後の光線の方向
  { if ( ag*180/PI > 85 ) return ag;
    double agr, ag2=0, ag3, ag4;
    switch ( ref ) {
      case 0: return ag;
      case 1: rand.setSeed((new Date()).getTime()); ag2=2*rand.nextDouble()-1.0; break;
      case 2: ag2=1; break;
      case 3: ag2=-1; break;
    }
    agr=ag2*PI/180;
    ag3 = atan2(v2[1],v2[0]);
    if ( vepd(v,v2)[2]<0 ) ag4=ag3+agr; else ag4=ag3-agr;
    // If the turned reflection angle would pass 85 degrees, the change is dropped and v2 keeps the
    // plain mirror direction.
    if ( (ag+agr)*180/PI > 85 ) return ag;
    v2[0]=cos(ag4); v2[1]=sin(ag4);
    return ag+agr;
  }

  /**
   * Bends the incoming ray v at a barrier by Snell's law and writes the new direction into v2;
   * inBar flips on each crossing. Entering at 30 degrees with index 1.6 gives asin(0.5/1.6), about
   * 18.2 degrees, and leaving from 18.2 gives 30 back. Leaving at 38.7 degrees or more, where
   * 1.6·sin reaches 1, returns ag with v2 still the mirror direction and inBar unchanged, so the
   * ray reflects and stays inside.
   */
  public double calcRefractAng(double ag, double[] v, double[] v2)
  { double agr, ag2, ag3 = atan2(v[1],v[0]); 
    if ( inBar==0 )
      { agr = asin(sin(ag)/refraction); inBar=1; }
    else
      { if ( refraction*sin(ag)>=1 ) return ag;	// 全反射
        agr = asin(refraction*sin(ag)); inBar=0; }
    // The cross-product sign shows which side of v the mirror direction lies on, and v is turned
    // the other way by ag-agr. That amount is positive when entering and negative when leaving,
    // bending the ray toward the normal and away from it respectively.
    if ( vepd(v,v2)[2]<0 ) ag2=ag3+(ag-agr); else ag2=ag3-(ag-agr);
    v2[0]=cos(ag2); v2[1]=sin(ag2);
    return agr;
  }

  // q：位置座標、v：光方向ベクトル、q2:当たり点、v2:反射方向ベクトル、hitInfo[0]:入射角、hitInfo[1]:反射方向（絶対角）、hitInfo[2]:距離
  public int checkBarrier(double[] q, double[] v, double[] q2, double[] v2, double[] hitInfo)
  { double[] PQ =new double[3];
    // Returns 0 on a miss. A positive result lets run refract when chk1 is checked. The line
    // barrier, negated here, and open polygons return -1, so they always reflect. PQ holds the
    // centre used by a single circle or polygon barrier.
    int ret=0;
    PQ[0]=bx0; PQ[1]=by0;
    switch(barrier) {
	case 0: return 0;
	case 1: ret=cpLinLin(q,v,new double[] {bx1,by1,0},new double[] {bx2,by2,0},q2,v2,hitInfo); ret*=-1; break;
	case 2: ret=cpLinCir(0,q,v,PQ,rba,q2,v2,hitInfo); break;
	case 101: case 103: ret=cpLinCir2(q,v,q2,v2,hitInfo); break;
	case 102: case 104: ret=cpLinPol2(q,v,q2,v2,hitInfo); break;
	default: ret=cpLinPol(0,q,v,PQ,rba,barrier,bang,q2,v2,hitInfo);
    }
    return ret;
  }

  /**
   * Returns 1 when p lies inside any registered barrier other than index n2, the one just hit.
   * Codes 101 and 103 are odd and hold circles, tested by strict distance against the radius. The
   * other codes hold polygons, and open rows, which have a negative side count, never count as
   * enclosing.
   */
  public int checkInBarrier(double[] p, int n2)
  { for ( int i=0; i<nbarrier; i++ ) { if ( i==n2 ) continue;
      if ( barrier%2==1 ) {	// 円形 バリア
        if ( ((p[0]-bar[i][1])*(p[0]-bar[i][1])+(p[1]-bar[i][2])*(p[1]-bar[i][2]))<bar[i][3]*bar[i][3] )
          return 1;
      }
      else {	// 多角形 バリア
        if ( bar[i][0]>0 && checkInPolygon(p,bar[i])==1 )
          return 1;
      }
    }
    return 0;
  }

  // p:位置座標、ret：内外 (1=内, 0=外), bar: バリアパラメータ(nnn, cx, cy, radius, angle)
  /////////////////////////////////////

  public int checkInPolygon(double[] p, double[] bar)
  { double[] qq1=new double[3], qq2=new double[3], qRA=new double[3];
    // Vertices lie on the circumradius bar[3] at angle 2πi/n plus the rotation bar[4], shifted by
    // π/2 so that vertex 0 sits straight above the centre at rotation 0, as in drawBarrier and
    // cpLinPol. The parameter bar hides the field of the same name and holds one row of it.
    double crossZ=0,a1,a2;
    int rn;

    rn=(int)bar[0]; // nnn
    qRA[0]=bar[1]; qRA[1]=bar[2]; qRA[2]=0;
    double rba1=bar[3], bang1=bar[4];

    for ( int i=0; i<rn; i++ ) {
      a1 = 2*PI*i/rn + bang1;
      a2 = 2*PI*(i+1)/rn + bang1;
      qq1[0]=qRA[0]+rba1*cos(a1+PI/2); qq1[1]=qRA[1]+rba1*sin(a1+PI/2);
      qq2[0]=qRA[0]+rba1*cos(a2+PI/2); qq2[1]=qRA[1]+rba1*sin(a2+PI/2);

      // 全ての辺に対する外積の符号が揃っていれば内側
      if ( i>0 && crossZ*vepd(vect(p,qq1),vect(p,qq2))[2] < 0 ) return 0;
      // Signs are compared edge to edge in turn, and a zero product never counts as a change of
      // sign.
      crossZ = vepd(vect(p,qq1),vect(p,qq2))[2];
    }
    return 1;
  }

  ///////////////////////////////////////////////////////

  public int[] convGtoS2(double[] q)	// 実空間 --> スクリーン空間に変換
  { int[] qs = new int[2];
    // In the default view with w=700, h=500 and sf=1, the point (100, 50, 0) lands at pixel (450,
    // 200).
    qs[0]=w/2 +(int)( sf*(vipd(Ex,q)));
    qs[1]=h/2 -(int)( sf*(vipd(Ey,q)));
    return qs;
  }

  public int[] convGtoS2(double qx, double qy, double qz)	// 実空間 --> スクリーン空間に変換
  { return convGtoS2(new double[] {qx,qy,qz}); }

  public double[] convS2toG(int[] qs)	// スクリーン空間 --> 実空間に変換
  { double[] q = new double[3]; double c3;
    // Inverts convGtoS2 for points on the z=0 plane by solving the 2×2 system formed by the x and
    // y parts of Ex and Ey.
    double x1=(qs[0]-w/2)/sf, y1=-(qs[1]-h/2)/sf;
    // With setSC2's vectors this determinant works out to sin(beta), so it is 1 in the default
    // view.
    c3 = Ex[0]*Ey[1]-Ex[1]*Ey[0];
    q[0]=(x1*Ey[1]-Ex[1]*y1)/c3;
    q[1]=(Ex[0]*y1-x1*Ey[0])/c3; q[2]=0;
    return q;
  }

  /**
   * Intersects the ray q0+t·v0 with the circle of centre q1 and radius rQA by solving
   * t²+2·c1·t+c2=0, which needs v0 to be a unit vector. For q0=(0,0), v0=(1,0), centre (5,0) and
   * radius 2: c1=-5, c2=21, par2=4 and the roots are 7 and 3, so mode 0 takes 3 and q2=(3,0).
   * Roots at or below d0 are dropped so the point just left is not hit again. On a miss it returns
   * 0 with the outputs untouched.
   */
  public int cpLinCir(int mode,  double[] q0, double[] v0, double[] q1, double rQA, double[] q2, double[] v2, double[] hitInfo)
  { final double d0=0.001;
    double[] q30, q3, qp;
    double par2, c1, c2, c3, cb, ca, a1, b1, e1, a2, b2, e2, det;
    int i;

    c1 = v0[0]*(q0[0]-q1[0]) + v0[1]*(q0[1]-q1[1]);
    c2 = (q0[0]-q1[0])*(q0[0]-q1[0]) + (q0[1]-q1[1])*(q0[1]-q1[1]) - rQA*rQA;
    par2 = c1*c1 - c2;
    if ( par2<=0 ) return 0;		// 交点qがない。
    cb = -c1 + sqrt(par2);
    ca = -c1 - sqrt(par2);
    if ( cb<=d0 && ca<=d0 ) return 0;	// 前方に交点がない
    c3 = cb;
    if ( cb<=d0 ) c3 = ca;
    else if ( ca<=d0 ) c3 = cb;
    else if ( mode==0 ) c3 = min(cb, ca); else c3 = max(cb, ca);
    
    for ( i=0; i<2; i++ ) q2[i]=q0[i]+c3*v0[i];
    q30 = vect(q1,q2);
    q3 = new double[] { q30[1], -q30[0], 0 };	// 交点での接線方向
    vnrm(q3);
    // 始点q0を、交点q2を通る接線上へ射影した点qp
    a1 = q3[0]; b1 = q3[1]; e1 = a1*q0[0]+b1*q0[1];
    // These two lines meet at the foot of q0 on the tangent through q2; because the tangent is a
    // unit vector, det works out to a1²+b1², which is 1.
    a2 = -q3[1]; b2 = q3[0]; e2 = a2*q2[0]+b2*q2[1];
    det = a1*b2-b1*a2;
    qp = new double[] { (e1*b2-e2*b1)/det, (e2*a1-e1*a2)/det, 0 };
    // This equals q0 mirrored across the normal line at q2, minus q2, so it points from q2 along
    // the reflected ray.
    for ( i=0; i<3; i++ ) v2[i]=q0[i]+(q2[i]-qp[i])*2-q2[i]; // 法線成分を反転した反射後の方向
    vnrm(v2);
    // Measured from the normal: a ray along the normal has a zero dot product with the tangent and
    // gives 0.
    hitInfo[0] = PI/2-acos(abs(vipd(v0,q3)));		// 入射角
    hitInfo[1] = atan2(v2[1],v2[0]);	// 反射後の絶対角
    hitInfo[2] = c3;			// 現在位置から反射位置までの距離
    return 1;
  }

  /**
   * Searches every circle for the nearest hit that does not land inside another barrier. It then
   * runs one more pass on the winning index, because each cpLinCir call overwrites q2, v2 and
   * hitInfo. It also leaves the rba field set.
   */
  public int cpLinCir2(double[] q, double[] v, double[] q2, double[] v2, double[] hitInfo)	// 光線(q,v)と最も近い円形バリア（複数）との交点座標(q2)などを求める。
  { int ia=-1, i, ito, inb;
    double rQQMin=Double.MAX_VALUE;

    for ( i=0; i<=nbarrier; i++ ) {
      ito=i; if ( i==nbarrier ) ito=ia;	// 最後に最近接バリアで再計算
      double[] p2=new double[3];
      p2[0] = bar[ito][1]; p2[1] = bar[ito][2];
      rba = bar[ito][3];

      if ( cpLinCir(0,q,v,p2,rba,q2,v2,hitInfo)==1 )
        { inb = checkInBarrier(q2, ito);
          // When the nearer hit falls inside an overlapping barrier, the far intersection is tried
          // instead; a hit qualifies only if it lies outside every other barrier.
          if ( inb==1 && cpLinCir(1,q,v,p2,rba,q2,v2,hitInfo)==1 ) // 当たり点が他のバリア内にある場合は遠い側の交点
            inb = checkInBarrier(q2, ito);
          if ( inb==0 && hitInfo[2]<rQQMin )
            { rQQMin = hitInfo[2]; ia=ito; }
        }
      // Returning here when nothing qualified keeps ia from being -1 on the final pass. On that
      // pass the distance ties rQQMin, so ia does not change.
      if ( i==nbarrier-1 && ia==-1 ) return 0;
    }
    return 1;
  }
  
  ////////////////////////////////////////////////////////////////////

  public int cpLinLin(double[] q, double[] v, double[] q1, double[] q2, double[] q3, double[] v2, double[] hitInfo)
  { final double d0=0.001;
    // Solves q+c1·v = q1+c2·ab with ab normalized. c1 is the distance along the ray, since v has
    // unit length, and c2 is the distance from q1 along the segment. For q=(0,0), v=(0,1),
    // q1=(-5,10) and q2=(5,10): c0=-1, c1=10 and c2=5, so q3=(0,10). The result is written to q3
    // because q2 here is the segment's second end.
    double c0, c1, c2, rQQ1, a1, b1, e1, a2, b2, e2, det;
    double[] ab, qp;

    ab = vect(q1,q2); // 直線：q1-q2
    rQQ1 = vnrm(ab);
    c0 = v[0]*ab[1]-ab[0]*v[1]; 
    if ( c0==0 ) return 0; // 平行
    c1 = ((q1[0]-q[0])*ab[1] - ab[0]*(q1[1]-q[1]))/c0;	// 反射点までの距離
    c2 = -(v[0]*(q1[1]-q[1]) - (q1[0]-q[0])*v[1])/c0;	// 線分 ab 上での距離
    // The d0 margin lets c2 pass either end slightly, so a hit at an endpoint survives rounding.
    if ( c1<=d0 || c2<-d0 || c2>(rQQ1+d0) ) return 0; // 交点が範囲外
    for ( int i=0; i<2; i++ ) q3[i]=q[i]+c1*v[i];
    // 始点qを、線分の直線上へ射影した点qp
    a1 = ab[0]; b1 = ab[1]; e1 = a1*q[0]+b1*q[1];
    // As in cpLinCir, det is 1 because ab is a unit vector, and the point qp is the foot of q on
    // the segment's line.
    a2 = -ab[1]; b2 = ab[0]; e2 = a2*q1[0]+b2*q1[1];
    det = a1*b2-b1*a2;
    qp = new double[] { (e1*b2-e2*b1)/det, (e2*a1-e1*a2)/det, 0 };
    for ( int i=0; i<3; i++ ) v2[i]=q[i]+(q3[i]-qp[i])*2-q3[i]; // 法線成分を反転した反射後の方向
    vnrm(v2);
    hitInfo[0] = PI/2-acos(abs(vipd(v,ab)));		// 入射角
    hitInfo[1] = atan2(v2[1],v2[0]);	// 反射後の絶対角
    hitInfo[2] = c1;
    return 1;
  }

  // ret：0=命中なし、1=多角形バリアに命中、-1=開いた多角形バリアに命中
  /////////////////////////////////////////////////////////

  public int cpLinPol(int mode, double[] q, double[] v, double[] qRA, double rBa, int rn, double bang1, double[] q2, double[] v2, double[] hitInfo)	// 光線(q,v)と中心qRAのn角形との交点座標(q2)などを求める。mode=1 は最も遠い辺。
  { int ito=0, ia=-1, i=0, n1;
    // Edge i joins the vertices at 2πi/n and 2π(i+1)/n plus bang1, each shifted by π/2. For the
    // wall, run passes shape with rotation 0, so vertex 0 is the start point (0, r). Mode 0 keeps
    // the nearest edge hit and mode 1 the farthest. The extra pass at i==n1 reruns cpLinLin on the
    // chosen edge, because each call overwrites q2, v2 and hitInfo.
    double[] qq1=new double[3], qq2=new double[3];
    double a1,a2;
    double rQQMin=Double.MAX_VALUE;
    // Mode 1 keeps the largest distance, so its running best must start below any real distance.
    if ( mode==1 ) rQQMin = -rQQMin;

    n1 = abs(rn);
    // A negative rn leaves edge 0 out, which opens the polygon between vertex 0 and vertex 1.
    for ( i=0; i<=n1; i++ ) { if ( rn<0 && i==0 ) continue;	// 開いた多角形は第0辺なし
      ito=i; if ( i==n1 ) ito=ia;	// 最後に選ばれた辺で再計算
      a1 = 2*PI*ito/n1 + bang1;
      a2 = 2*PI*(ito+1)/n1 + bang1;
      qq1[0]=qRA[0]+rBa*cos(a1+PI/2); qq1[1]=qRA[1]+rBa*sin(a1+PI/2);
      qq2[0]=qRA[0]+rBa*cos(a2+PI/2); qq2[1]=qRA[1]+rBa*sin(a2+PI/2);

      if ( cpLinLin(q, v, qq1, qq2, q2, v2, hitInfo)==1 ) {
        if ( mode==0 && hitInfo[2]<rQQMin ) { rQQMin = hitInfo[2]; ia=ito; }
        if ( mode==1 && hitInfo[2]>rQQMin ) { rQQMin = hitInfo[2]; ia=ito; }
      }
      // Returning 0 here when no edge was hit keeps ia from being -1 on the final pass.
      if ( i==n1-1 && ia==-1 ) return 0;
    }
    if ( rn>0 ) return 1; else return -1;
  }

  /**
   * Runs the same search as cpLinCir2 over polygon rows, taking each row's signed side count so
   * that open and closed polygons mix. Because the final pass uses the winner, rba and bang end up
   * holding the winner's values.
   */
  public int cpLinPol2(double[] q, double[] v, double[] q2, double[] v2, double[] hitInfo)	// 光線(q,v)と最も近い多角形バリア（複数）との交点座標(q2)などを求める。
  { int ia=-1, res=0, nrn, i, ito, inb;
    double rQQMin=Double.MAX_VALUE;

    for ( i=0; i<=nbarrier; i++ ) {
      ito=i; if ( i==nbarrier ) ito=ia;	// 最後に最近接バリアで再計算
      nrn=(int)bar[ito][0]; // nnn
      double[] p2=new double[3];
      p2[0] = bar[ito][1]; p2[1] = bar[ito][2];
      rba = bar[ito][3]; bang=bar[ito][4];
      res = cpLinPol(0,q,v,p2,rba,nrn,bang,q2,v2,hitInfo);
      if ( res!=0 ) {  // バリア命中
	inb = checkInBarrier(q2, ito);
	// With opt1 set to 1, a hit on an open polygon skips the check for lying inside another
	// barrier.
	if ( res==-1 && opt1==1 ) inb = 0;
	if ( inb==1 && cpLinPol(1,q,v,p2,rba,nrn,bang,q2,v2,hitInfo)!=0 )
	  inb = checkInBarrier(q2, ito);
        if ( inb==0 && hitInfo[2]<rQQMin )
          { rQQMin = hitInfo[2]; ia=ito; }
      }
      if ( i==nbarrier-1 && ia==-1 ) return 0;
    }
    // The sign of the winner's side count gives the result: 1 for closed and -1 for open.
    if ( bar[ia][0]>0 ) return 1; else return -1;
  }

  ///////////////////////////////////////////////////////

  public void drawBarrier(Graphics g)
  { if ( barrier==0 ) return;

    // Draws through convGtoS2 in world coordinates. For several barriers, each bar row is copied
    // into bx0, by0, rba and bang before drawing, so these fields hold the last row afterwards.
    double[] pp=new double[3];
    int[] qs=new int[2], qs0=new int[2];
    int i, k, nb= barrier;
    for ( i=0; i<nbarrier; i++) {
      if ( barrier>100 ) {
        nb = (int)bar[i][0];
        bx0 = bar[i][1]; by0 = bar[i][2]; rba = bar[i][3]; bang = bar[i][4];
      }
      g.setColor(Color.BLACK);
      // Circles and closed polygons, the only barriers checkBarrier reports as positive, turn
      // green while refraction is checked; lines and open polygons stay black.
      if ( nb>1 && chk1.isSelected() ) g.setColor(Color.GREEN);
      if ( nb==1 ) {	// ---- 線バリア
        pp[0]=bx1; pp[1]=by1;
        qs0 = convGtoS2(pp);
        pp[0]=bx2; pp[1]=by2;
        qs = convGtoS2(pp);
        g.drawLine(qs0[0], qs0[1], qs[0], qs[1]);
      } else if ( nb==2 ) {	// ---- 円 バリア
        // The circle is drawn as 36 chords of 10 degrees, with the first point repeated at 360 to
        // close it.
        for ( k=0; k<=360; k+=10 ) {
          double a=k*PI/180;
          pp[0]=bx0+rba*cos(a); pp[1]=by0+rba*sin(a);
          qs = convGtoS2(pp);
          if ( k>0 ) g.drawLine(qs0[0], qs0[1], qs[0], qs[1]);
          for ( int j=0; j<2; j++ ) qs0[j] = qs[j];
        }
      } else {		// ---- n角形 バリア
        for ( k=0; k<=abs(nb); k++ ) {
          double a=2*PI*k/abs(nb)+bang;
          pp[0]=bx0+rba*cos(a+PI/2); pp[1]=by0+rba*sin(a+PI/2);
          qs = convGtoS2(pp);
          if ( nb>0 && k>0 ) g.drawLine(qs0[0], qs0[1], qs[0], qs[1]);
          // An open polygon skips the chord from vertex 0 to vertex 1, the same edge that cpLinPol
          // leaves out.
          if ( nb<0 && k>1 ) g.drawLine(qs0[0], qs0[1], qs[0], qs[1]);
          for ( int j=0; j<2; j++ ) qs0[j] = qs[j];
        }
      }
    }
  }

  /**
   * The circle is drawn in one-degree chords. A polygon puts vertex 0 at (0, r), the start point
   * that setInit uses.
   */
  public void drawShape(Graphics g)
  { double[] pp=new double[3];
    int i;
    int[] qs=new int[2], qs0=new int[2];

    g.setColor(Color.BLUE);
    if ( shape==0 ) {
      for ( i=0; i<=360; i+=1 ) {
        double a=i*PI/180;
        pp[0]=r*cos(a); pp[1]=r*sin(a);
        qs = convGtoS2(pp);
        if ( i>0 ) g.drawLine(qs0[0], qs0[1], qs[0], qs[1]);
        for ( int j=0; j<2; j++ ) qs0[j] = qs[j];
      }
    } else {
      for ( i=0; i<=shape; i++ ) {
        double a=2*PI*i/shape;
        pp[0]=r*cos(a+PI/2); pp[1]=r*sin(a+PI/2);
        qs = convGtoS2(pp);
        if ( i>0 ) g.drawLine(qs0[0], qs0[1], qs[0], qs[1]);
        for ( int j=0; j<2; j++ ) qs0[j] = qs[j];
      }
    }
  }

  /**
   * Paints each closed polygon row of bar in the panel's background colour and skips open rows.
   * Like drawBarrier, it overwrites bx0, by0, rba and bang with each row.
   */
  public void fillBarrier(Graphics g)
  { double[] pp=new double[3];
    int i, j, nb;
    int[] bs=new int[2];
    Graphics2D g2 = (Graphics2D)g;

    g2.setColor(p22.getBackground());
    for ( i=0; i<nbarrier; i++) {	// 多角形 バリア
      nb = (int)bar[i][0];
      if ( nb<0 ) continue;
      int[] bsx=new int[nb], bsy=new int[nb];
      bx0 = bar[i][1]; by0 = bar[i][2]; rba = bar[i][3]; bang = bar[i][4];
      for ( j=0; j<nb; j++ ) {
        double a=2*PI*j/nb+bang;
        pp[0]=bx0+rba*cos(a+PI/2); pp[1]=by0+rba*sin(a+PI/2);
        bs = convGtoS2(pp);
        bsx[j]=bs[0]; bsy[j]=bs[1];
      }
      Polygon pl = new Polygon(bsx,bsy,nb);
      g2.fill(pl);
    }
  }

  /**
   * With run 1 (Hit) from the stopped state, it resets the start point, locks the option controls
   * and starts a new thread on this instance. After that, each press toggles runFlag between
   * running and paused. With run 0 (Clear), runFlag 0 makes the thread's loop return, and setShape
   * puts the ray back at the start and empties the trail through setInit.
   */
  public void hit(int run)
  { if ( runFlag == 0 && run==1 ) {
      setInit();
      setEnable(false);
      if ( th!=null ) th = null;
      th = new Thread(pf);
      th.start();
      startFlag = 1;
  }

    if ( run==1 ) {
      runFlag ++;
      // The sequence is 0→1 to start, 1→2 to pause, and 2→3 wrapped to 1 to resume.
      if ( runFlag > 2 ) runFlag=1;
      if ( runFlag==1  ) { btnHit.setBackground(Color.ORANGE); btnHit.setText("一時停止"); }
      else if ( runFlag==2  )  { btnHit.setBackground(Color.ORANGE) ; btnHit.setText("restart"); }
    } else {
      setShape();
      runFlag = 0; 
      th = null;
      btnHit.setBackground(Color.GREEN);
      btnHit.setText("Hit");
      setEnable(true);
    }

    repaint();
  }

  /**
   * The strip is split into four equal zones by x. Alpha moves in 5-degree steps and wraps within
   * ±360. Beta moves in 5-degree steps clamped to 0..180. Zoom sf moves in 0.1 steps clamped to
   * 0.1..5. The delay slp drops 2 ms per positive notch, clamped to 1..100.
   */
  public void mouseP12bw(MouseWheelEvent e)
  { if ( startFlag==0 ) return;

    int x=e.getX();

    switch ( x/(wb/4) ) {
	case 0: alpha += e.getWheelRotation()*5;
		if ( alpha>360 ) alpha-=360;
		if ( alpha<-360 ) alpha+=360;
		break;
	case 1: beta += e.getWheelRotation()*5;
		if ( beta>180 ) beta=180;
		if ( beta<0 ) beta=0;
		break;
	case 2: sf += e.getWheelRotation()/10.;
		if ( sf>5 ) sf=5;
		if ( sf<0.1 ) sf=0.1;
		break;
	case 3: slp -= e.getWheelRotation()*2;
		if ( slp>100 ) slp=100;
		if ( slp<1 ) slp=1;
		break;
    }
    // After any change, the basis and the cached screen points are recomputed so that the next
    // paint uses the new view.
    setSC2();
    Qs2 = convGtoS2(Q);
    QAs2 = convGtoS2(Qa);
    repaint();
  }

  public void mouseP22(MouseEvent e)
  { if ( startFlag==0 ) return;
    if ( runFlag != 0 ) return;
    // Qa is replaced by a new array below, so keeping the reference is enough, but QAs2 is written
    // in place and needs a copy.
    double ang0=ang; double[] qa0=Qa; int[] qas0=QAs2.clone();	// 不正なときは前の指定に戻す
    // setInit resets Q and iq, so a click also clears the old trail.
    setInit();
    QAs2[0] = e.getX();
    QAs2[1] = e.getY();
    Qa = convS2toG(QAs2);
    // atan2 of (dx, dy) measures from straight down: a point directly below the start gives 0, one
    // below and to the right gives a negative angle. The allowed range is the wall's half-angle at
    // the start point: below 90 for the circle, 90-180/n for an n-gon (45 for a square, 30 for a
    // triangle), with integer division giving 67 for the octagon.
    ang = atan2(Q0[0]-Qa[0], Q0[1]-Qa[1])*180/PI;

    // 光源位置から外輪の内側へ向かう角度でなければ不正
    if ( shape==0 && (ang<=-90 || ang>=90 ) || 
        shape>0 && (ang<=-(90*shape-180)/shape || ang>=(90*shape-180)/shape) )
    { ang=ang0; Qa=qa0; QAs2=qas0; outMessage(2); return; }

    repaint(); 
  }

  /**
   * Wheel turns on the drawing change alpha in 5-degree steps without the wrap that the strip
   * applies.
   */
  public void mouseP22w(MouseWheelEvent e)
  { if ( startFlag==0 ) return;
    alpha += e.getWheelRotation()*5;
    setSC2();
    Qs2 = convGtoS2(Q);
    QAs2 = convGtoS2(Qa);
    repaint();
  }

  public void outMessage(int code)
  { String msg = "";
    Toolkit.getDefaultToolkit().beep();
    if ( code==2 ) msg = "光の発射角度未指定または不正";
    if ( code==3 ) msg = "計算点数が" + NQ + "をオーバー";
    JOptionPane.showMessageDialog (pf, msg, "message", JOptionPane.PLAIN_MESSAGE);
  }

  public void paint (Graphics g)
  { super.paint(g);

    if ( startFlag==0 ) {
      // On the first paint, super.paint has already painted p22 and recorded w and h. A 760×500
      // panel gives r = min(740, 480)/2 = 240. setShape then sets startFlag, so r stays fixed
      // afterwards.
      r=min(w-2*dx,h-2*dy)/2;
      setToolTip(); setShape();
    }

    labAng.setText(df.format(ang));
    // iq counts the stored points including the start, so the number of bounces is iq-1.
    labNum.setText(""+max(iq-1,0));
    labAi.setText(df.format(angI*180/PI));
    labAr.setText(df.format(angR*180/PI));
  }

  public void paintP12b(Graphics g)
  { int i;
    g.setColor(Color.ORANGE);
    for ( i=0; i<4; i++)
      g.drawRect(wb*i/4, 0, wb/4, hb);
    g.setColor(Color.BLUE);
    g.drawString("視点角度", 10, hb/3); 
    g.drawString("(水平面内)", 10, hb*2/3); 
    g.drawString("α = "+alpha, 10, hb-5);
    g.drawString("俯角", wb/4+10, hb/2); 
    g.drawString("β = "+beta, wb/4+10, hb-5);
    g.drawString("Zoom", wb*2/4+10, hb/2); 
    g.drawString("sf = "+df.format(sf), wb*2/4+10, hb-5);
    g.drawString("表示速度", wb*3/4+10, hb/2); 
    // 1000/slp uses integer division, for example 50 at the default 20 ms.
    g.drawString("speed = "+Math.round(1000/slp), wb*3/4+10, hb-5);
  }

  public void paintP22(Graphics g)			// ２次元パネル
  { int i, j;
    int[] qs0=new int[2];

    g.setColor(Color.MAGENTA);
    if ( paintMode>0 )
      for ( i=0; i<iq; i++) {
        Qs2 = convGtoS2(qall[i]);
	if ( i>0 )
          g.drawLine(qs0[0], qs0[1], Qs2[0], Qs2[1]);
	// In multi-colour mode, the colour set after point i draws the segment to point i+1, so
	// segments step through col one per hit, starting with red.
	if ( paintMode==2 )
	  g.setColor(col[i%col.length]);
        for ( j=0; j<2; j++ ) qs0[j] = Qs2[j];
      }

    // draw point q : 現在点
    g.setColor(Color.RED);
    Qs2 = convGtoS2(Q);
    g.fillOval(Qs2[0]-rb, Qs2[1]-rb, 2*rb, 2*rb);

    // draw qa:角度指定点
    if ( QAs2[0]>0 && runFlag==0 ) {
      // The mark is hidden while running and while QAs2's x is still 0.
      g.setColor(Color.RED);
      g.drawRect(QAs2[0]-1, QAs2[1]-1, 2, 2);
    }

    Graphics2D g2 = (Graphics2D)g;
    // The thick stroke applies only to the wall and the barriers.
    g2.setStroke(new BasicStroke(3));
    drawShape(g);
    drawBarrier(g);
    g2.setStroke(new BasicStroke(1));

    // debug用: inBar の表示
      g2.drawString(""+inBar, 10,10);
  }

  // 視点リセット
  public void resetView()
  { alpha=-90; beta=90;
    // These match the field defaults, bringing back the top-down view and the 20 ms delay.
    sf=1; slp=20;
    setSC2();
    Qs2 = convGtoS2(Q);
    QAs2 = convGtoS2(Qa);
    repaint();
  }

  // 光線の移動計算
  public void run()		// Runnable interface
  { System.out.println("+++ run() +++");
    double ag3;
    double[] q2=new double[3], v2=new double[3], hitInfo=new double[3],
      pp=new double[3], v=new double[3];
    int k=-1;

    pp[0]=0; pp[1]=0; pp[2]=0;
    
    // Registers the start point as row 0, then fills one row of qall per hit.
    iq = 1;
    for ( int i=0; i<3; i++ ) qall[0][i]=Q[i];	// 開始点登録
    ag3 = ang*PI/180;
    angI=ag3;
    // 3π/2 points straight down and subtracting ang turns it; ang=-30 gives 300 degrees, direction
    // (0.5, -0.866), down and right.
    ag3 = 3*PI/2 - ag3;
    v[0]=cos(ag3); v[1]=sin(ag3); v[2]=0;	// 初期方向ベクトル

    while( true ) {
      try { Thread.sleep(slp); } catch( InterruptedException e ) { }
      // A paused ray (runFlag 2) loops back to sleep without moving.
      if ( runFlag == 1 ) { } else if ( runFlag ==0 ) return; else continue;

      // 次の反射座標を求める： q,v --> q2,v2を計算
      int res=checkBarrier(Q, v, q2, v2, hitInfo);
      if ( res==0 ) {	// 非命中
        // With no barrier hit the wall is used, and res stays 0, so wall hits always reflect.
        if ( shape==0 ) cpLinCir(0,Q,v,pp,r,q2,v2,hitInfo);
        else cpLinPol(0,Q,v,pp,r,shape,0,q2,v2,hitInfo);
      }
      angI = hitInfo[0];

      iq ++;
      // Stops when iq reaches NQ, before that hit is animated.
      if ( iq==NQ ) {
        repaint();
        outMessage(3);
        hit(0);
        return;
      } 

      // Moves Q to q2 in ten equal steps from the previous hit, writing each step into the newest
      // qall row so the trail grows with the ray; at k=10, Q equals q2 exactly.
      for ( k=1; k<=10; k++ ) {
        for ( int i=0; i<3; i++) {
	  // hit(0) on the event thread resets iq to 0 through setShape and setInit, so this check ends
	  // the thread instead of indexing qall with a negative row.
	  if ( iq<2 ) return;
	  Q[i] = qall[iq-2][i] + (q2[i]-qall[iq-2][i])*k/10;
	  qall[iq-1][i]=Q[i];
        }
        Qs2 = convGtoS2(Q);
        repaint();
        try { Thread.sleep(slp); } catch( InterruptedException e ) {  }
      }
      // Refraction happens only for positive res, meaning circles and closed polygons, and only
      // while chk1 is checked.
      if ( res>0 && chk1.isSelected() )
        angR=calcRefractAng(angI, v, v2);
      else angR=calcReflectAng(angI, v, v2);
      // v2 is filled again on the next pass, so its values are copied into v.
      for ( int i=0; i<3; i++)
        { v[i] = v2[i]; }
      if ( runFlag == 0 ) return;
    }
  }

  public void setBarrier()
  { barrier = itemB[cbBarrier.getSelectedIndex()];
    if ( barrier==0 ) { repaint(); return; }
    rand.setSeed((new Date()).getTime());		// 擬似乱数
    int r2=r;
    // r2 is the wall's inradius, so barriers are placed against the nearest wall edge: r=240 with
    // a square gives 240·cos45°, truncated to 169.
    if ( shape>0 ) {	// 多角形の内接円の半径 を r -> r2
      double ag = PI/shape;
      r2 = (int)(r*cos(ag));
    }
    // A single barrier uses one slot; several barriers draw 2 to 5, within the NBAR rows of bar.
    if ( barrier<100 ) nbarrier = 1; else nbarrier = 2 + rand.nextInt(NBAR-1);
    for ( int i=0; i<nbarrier; i++ ) {
      // Codes up to 102 put centres within about ±r2/4 with radius from r2/4 to just under r2/2.
      // Codes 103 and 104 spread centres within about ±r2/2 with radii from r2/10 to just under
      // 3·r2/10.
      if ( barrier<=102 ) {  // x,y,rの計算
        bx0 = rand.nextInt(r2/2) - r2/4;
        by0 = rand.nextInt(r2/2) - r2/4;
        rba = rand.nextInt(r2/4) + r2/4;
      }  else {
        bx0 = rand.nextInt(r2) - r2/2;
        by0 = rand.nextInt(r2) - r2/2;
        rba = rand.nextInt(r2*2/10) + r2/10;
      }
      // The line runs at 45 degrees from (bx0-rba, by0-rba) to (bx0+rba, by0+rba). Polygons get a
      // random whole-degree rotation, and circles keep the previous bang.
      if ( barrier==1 ) {
        bx1 = bx0-rba; by1=by0-rba;
        bx2 = bx0+rba; by2=by0+rba;
      } else if ( barrier!=2 && barrier!=101 && barrier!=103 ) // 多角形
        bang = rand.nextInt(360)*PI/180;
      // A single barrier lives only in the bx, by, rba and bang fields and leaves bar as it was.
      // Multiple polygons get a side count of 3 to 6 with a random sign, where negative means
      // open.
      if ( barrier<100 ) break;		// 複数バリア以外はここで終了
      // バリア配列データ登録
      if (barrier%2==1) // 円形 バリア
        { bar[i][0] = 2; }
      else // 多角形 バリア -> 開or閉
        { bar[i][0] = (3+rand.nextInt(4)) * (2*rand.nextInt(2)-1); }
      bar[i][1] = bx0; bar[i][2] = by0; bar[i][3] = rba; bar[i][4] = bang;
    }
    repaint();
  }

  public void setBF1(JLabel j)
  { j.setBorder(BorderFactory.createLineBorder(Color.GREEN,1));
    j.setForeground(Color.BLUE);
  }

  public void setBF2(JLabel j)
  { j.setBorder(BorderFactory.createLineBorder(Color.GREEN,1));
  }

  /**
   * Locks the shape, barrier and reflection settings while a run is active; the view controls stay
   * live.
   */
  public void setEnable(boolean f)
  { cbShape.setEnabled(f);
    cbBarrier.setEnabled(f);
    cbReflect.setEnabled(f);
    chk1.setEnabled(f);
  }

  /**
   * Puts the ray at the top of the wall, (0, r), and resets inBar so that the first barrier
   * crossing counts as entering.
   */
  public void setInit()
  { inBar=0; iq=0;
    Q0[0]=0; Q0[1]=r; Q0[2]=0;
    for ( int i=0; i<3; i++) Q[i] = Q0[i];
  }

  public void setPaintMode()
  { int idx=cb1.getSelectedIndex();
    if ( idx<3 ) {
      paintMode = idx;
      System.out.println("paintMode = "+paintMode);
      repaint();
    } else if ( idx==3 ) {
      // Setting the index fires oh2 again with an index below 3, which only reassigns paintMode
      // and repaints.
      cb1.setSelectedIndex(paintMode);	// 区切り線は選択したままにしない
    } else if ( idx==4 ) {
      String inpS;
      inpS = JOptionPane.showInputDialog(pf,
        "current: 屈折率="+refraction+",  opt1="+opt1+"\n"+
	"------------------------\n"+
	"nxxx: 屈折率\n" +
	"o0-1 : option 1 (0 = 無視, 1 = mirror)\n"
        , "option parameter", JOptionPane.QUESTION_MESSAGE);
      // A cancelled dialog returns null; the empty string matches neither prefix, so nothing
      // changes.
      if ( inpS==null ) inpS="";
      try {
      // "n1.33" sets the index to 1.33 and "o1" sets opt1 to 1; a bad number only beeps and keeps
      // the old value.
      if ( inpS.startsWith("N") || inpS.startsWith("n") ) {
        refraction = Double.parseDouble(inpS.substring(1));
	System.out.println("set refraction = "+refraction);
        repaint();
      }
      if ( inpS.startsWith("O") || inpS.startsWith("o") ) {
        opt1 = Integer.parseInt(inpS.substring(1));
	System.out.println("set opt1 = "+opt1);
        repaint();
      }
      } catch ( NumberFormatException ex ) { Toolkit.getDefaultToolkit().beep(); }	// 入力ミスは値を変えない
      cb1.setSelectedIndex(paintMode);
    }
  }


  public void setReflect()
  { ref = cbReflect.getSelectedIndex();
  }

  /**
   * Ex lies flat in the xy plane at alpha+90 degrees. Ez tilts from horizontal at beta=0 to
   * straight up at beta=90.
   */
  public void setSC2()
  { double rag, rag2, ca, sa, cb, sb;
    rag = alpha*PI/180; 
    rag2 = beta*PI/180; 
    sa = sin(rag); ca = cos(rag);
    sb = sin(rag2); cb = cos(rag2);
    Ex[0]=-sa; Ex[1]=ca; Ex[2]=0;
    Ez[0]=cb*ca; Ez[1]=cb*sa; Ez[2]=sb;
    // The cross product works out to (-sinβ·cosα, -sinβ·sinα, cosβ); the defaults give Ex=(1,0,0)
    // and Ey=(0,1,0).
    Ey = vepd(Ez,Ex);
  }

  /**
   * Also used by Clear, so it recomputes the view basis and resets the start point as well as
   * reading the shape.
   */
  public void setShape()
  { shape = itemS[cbShape.getSelectedIndex()];
    setSC2();
    setInit();
    startFlag = 1;
    repaint();
  }

  public void setToolTip()
  { cb1.setToolTipText("光の軌跡の表示方法");
    btnReset.setToolTipText("視点角度、俯角、Zoom、表示速度を初期状態に戻す");
  }

  ////////////////////////////////////////////////////////////////////
  // 	３次元ベクトル計算群
  ////////////////////////////////////////////////////////////////////

  public double[] vect(double[] P, double[] Q)
  { double[] PQ=new double[3];
    // Returns the vector from P to Q, leaving both inputs unchanged.
    for ( int i=0; i<3; i++ ) PQ[i]=Q[i]-P[i];
    return PQ;
  }

  public double[] vect2(double[] P, double[] Q)
  { double[] PQ=new double[2];
    for ( int i=0; i<2; i++ ) PQ[i]=Q[i]-P[i];
    return PQ;
  }

  /**
   * Only the z part is used by the 2D code, as a side test: positive when Q lies counter-clockwise
   * from P.
   */
  public double[] vepd(double[] P,double[] Q)	// 外積 ベクトル × ベクトル
  { double[] PQ = new double[3];
    PQ[0] = P[1]*Q[2] - P[2]*Q[1];
    PQ[1] = P[2]*Q[0] - P[0]*Q[2];
    PQ[2] = P[0]*Q[1] - P[1]*Q[0];
    return PQ;
  }

  public double vipd(double[] P,double[] Q)		// 内積 ベクトル・ベクトル
  { return P[0]*Q[0] + P[1]*Q[1] + P[2]*Q[2]; }

  public double vlen(double[] P)			// ベクトル長さ
  { return sqrt(P[0]*P[0]+P[1]*P[1]+P[2]*P[2]); }

  public double vlen(double[] P,double[] Q)	// ベクトル長さ
  { return sqrt((P[0]-Q[0])*(P[0]-Q[0])+(P[1]-Q[1])*(P[1]-Q[1])+(P[2]-Q[2])*(P[2]-Q[2])); }

  /**
   * Normalizes P in place and returns its prior length; a zero vector is left as it is and 0 is
   * returned.
   */
  public double vnrm(double P[])			// 単位ベクトル化
  { double d0 = Math.sqrt(P[0]*P[0]+P[1]*P[1]+P[2]*P[2]);
    if ( d0>0 ) for (int k=0; k<3; k++) P[k]/=d0;
    return d0;
  }

} /* .. End of class Ray.java */
