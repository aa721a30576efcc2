/*
 * Runs a fixed chain of drawing benchmarks against MangaView and its native side and collects
 * PerformanceCounter timings per scenario name. start makes a 100×100 canvas and, after that has
 * been drawn, registers 18 scenarios and runs them one after another. Each ChainedRunnable calls
 * its next runnable when done, and runScenarios resets the shared counter before each one.
 * Multi-step scenarios are SequentialAction objects: a SequentialActionRunner finds their
 * @SequentialMethod steps by reflection and invokes them in index order, one step per view draw.
 * Results under a repeated name are summed, and LayerPaint shows them after the last scenario.
 */
package org.talvavan.www.layerpaint;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class BenchMark {

    /**
     * One counter shared by every scenario and handed to the view in initBenchmark; scenarios
     * reset it and time sections by label, and registerBenchResult reads it.
     */
    PerformanceCounter m_perfCounter = new PerformanceCounter();
    private LayerPaint m_layerPaint;
    private MangaView m_mangaView;
    private NativeMangaView m_native;

    /**
     * Benchmark canvas width; the constructor picks 1500 for resolution level 0, 6000 for level 2,
     * and keeps 3000 for any other level.
     */
    int TARGET_CANVAS_WIDTH = 3000;

    /**
     * Maps each scenario name to its counter result; repeated scenarios, such as the five
     * NewCanvas runs, add into one list element by element.
     */
    HashMap<String, ArrayList<Long>> m_benchResults = new HashMap<String, ArrayList<Long>>();
    ArrayList<ChainedRunnable> m_scenarios = new ArrayList<ChainedRunnable>();

    /**
     * Read from the view at construction; elements 2 and 3 size the benchmark canvas and place
     * every stroke.
     */
    int[] m_displayRect;

    public BenchMark(LayerPaint lp, MangaView mv, int resolutionLevel) {
        m_layerPaint = lp;
        m_mangaView = mv;
        m_native = m_mangaView.getNative();
        m_displayRect = m_mangaView.getDisplayRect();
        switch (resolutionLevel) {
        case 0:
            TARGET_CANVAS_WIDTH = 1500;
            break;
        case 2:
            TARGET_CANVAS_WIDTH = 6000;
            break;
        default:
            break;
        }
    }

    /**
     * Clears earlier results before the first scenario; afterCreateCanvas is passed on to run
     * after the small canvas is drawn.
     */
    public void initBenchmark(Runnable afterCreateCanvas) {
        m_benchResults.clear();

        m_perfCounter.reset();
        m_mangaView.setPerformanceCounter(m_perfCounter);
        initSmallCanvas(afterCreateCanvas);
    }

    public void initSmallCanvas(Runnable afterCreateCanvas) {
        m_mangaView.newCanvas(100, 100);
        m_mangaView.setOneShotOnDrawCallback(afterCreateCanvas);
    }

    public HashMap<String, ArrayList<Long>> getResults() {
        return m_benchResults;
    }

    /**
     * The first result for a name is stored as is, and later ones are added into it element by
     * element. Example: NewCanvas giving [10, 4] and then [12, 5] leaves [22, 9]. The loop runs
     * over the new result's size, so the new result must not be longer than the stored list.
     */
    private void registerBenchResult(String scenarioName) {
        ArrayList<Long> result = m_perfCounter.getResult();
        if (!m_benchResults.containsKey(scenarioName)) {
            m_benchResults.put(scenarioName, result);
        } else {
            ArrayList<Long> cur = m_benchResults.get(scenarioName);
            for (int i = 0; i < result.size(); i++) {
                cur.set(i, cur.get(i) + result.get(i));
            }
        }
    }

    public void start() {
        Runnable afterCreateCanvas = new Runnable() {
                @Override
                public void run() {
                    registerScenarios();
                    runAllScenario();
                }
            };
        initBenchmark(afterCreateCanvas);
    }

    void runAllScenario() {
        runScenarios(0);
    }

    /**
     * Recurses through next callbacks rather than a loop, so each scenario starts only after the
     * previous one calls next; if a scenario never calls next, the chain stops and the results are
     * never shown.
     */
    void runScenarios(final int index) {
        if (index != m_scenarios.size()) {
            m_perfCounter.reset();
            m_scenarios.get(index).run(new Runnable() {
                    @Override
                    public void run() {
                        runScenarios(index + 1);
                    }
                });
        } else {
            doFinishScenario();
        }
    }

    public void doFinishScenario() {
        // all scenarios finished
        m_layerPaint.showBenchResults();
    }

    /**
     * Adds 18 scenarios in run order: five NewCanvas runs, the pen, air and water brushes, then
     * five zoom and five translate runs. The air and water benches draw on layer
     * MIX_BRUSH_TEST_LAYER of the canvas that the pen bench creates and fills with layers, so the
     * pen bench must stay ahead of them. Each call appends without clearing.
     */
    public void registerScenarios() {
        for (int i = 0; i < 5; i++) {
            m_scenarios.add(new NewCanvasBench());
        }

        m_scenarios.add(createBrushBench());
        m_scenarios.add(createAirBrushBench());
        m_scenarios.add(createWaterBrushBench());

        for (int i = 0; i < 5; i++) {
            m_scenarios.add(createZoomBench());
        }

        for (int i = 0; i < 5; i++) {
            m_scenarios.add(createTranslateBench());
        }
    }

    /**
     * A scenario that must call next once, when its work and any awaited draw are done.
     */
    interface ChainedRunnable {
        public void run(Runnable next);
    };

    /**
     * Keeps the display's aspect ratio using integer math: height = width × m_displayRect[3] /
     * m_displayRect[2], for example 3000 × 1920 / 1080 = 5333.
     */
    void initDefaultBenchCanvas() {
        int width = TARGET_CANVAS_WIDTH;
        int height = width * m_displayRect[3] / (m_displayRect[2]);
        m_mangaView.newCanvas(width, height);
    }

    /**
     * Times only the newCanvas call for the target size, under "total". Each run first swaps in a
     * 100×100 canvas and waits for its draw, so every timed call starts from the same small
     * canvas. It then waits for the big canvas to be drawn before registering the result and
     * moving on.
     */
    class NewCanvasBench implements ChainedRunnable {
        public void run(final Runnable next) {
            Runnable routineForEachBench = new Runnable() {
                    @Override
                    public void run() {
                        m_perfCounter.reset();
                        m_perfCounter.start("total");
                        initDefaultBenchCanvas();
                        m_perfCounter.stop("total");

                        Runnable onFinishBench = new Runnable() {
                                public void run() {
                                    registerBenchResult("NewCanvas");
                                    next.run();
                                }
                            };
                        m_mangaView.setOneShotOnDrawCallback(onFinishBench);
                    }
                };
            initSmallCanvas(routineForEachBench);
        }
    }

    /**
     * RUNTIME retention is needed for the runner to read the index by reflection. Indexes must
     * start at 0 and be consecutive, because the runner stops at the first missing one.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface SequentialMethod {
        int index();
    }

    /**
     * last runs after the final indexed step has been reached; actions use it to register their
     * result.
     */
    interface SequentialAction {
        public void last();
    }

    class SequentialActionRunner implements ChainedRunnable {
        SequentialAction m_action;
        Runnable m_after;

        SequentialActionRunner(SequentialAction sa) {
            m_action = sa;
        }

        /**
         * Scans only the methods declared on the action's own class. A method's first runtime
         * annotation is cast to SequentialMethod, so steps must carry no other runtime annotation
         * ahead of it. Unannotated methods such as last are skipped, and null means that no step
         * has this index.
         */
        Method findSequantialMethod(int index) {
            Method[] ms = m_action.getClass().getDeclaredMethods();
            for (Method m : ms) {
                Annotation[] anos = m.getDeclaredAnnotations();
                if (anos.length >= 1) {
                    SequentialMethod sm = (SequentialMethod)anos[0];
                    if (index == sm.index()) {
                        return m;
                    }
                }
            }
            return null;
        }

        /**
         * Invokes one step, then defers the next index to the view's draw callback, so each step's
         * drawing is rendered before the following step runs. When no method has the index, last
         * runs and then m_after. If the invocation throws, the trace is printed and no next step
         * is scheduled, so the chain does not continue.
         */
        void runNth(final int index) {
            Method ms = findSequantialMethod(index);
            if (ms == null) {
                m_action.last();
                m_after.run();
            } else {
                Runnable runNext = new Runnable() {
                        public void run() {
                            runNth(index + 1);
                        }
                    };
                try {
                    ms.invoke(m_action);
                    m_mangaView.setOneShotOnDrawCallback(runNext);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * m_after must be set before runNth(0), which reaches it once the steps run out.
         */
        public void run(Runnable next) {
            m_after = next;
            runNth(0);
        }
    }

    SequentialActionRunner createZoomBench() {
        return new SequentialActionRunner(new ZoomBenchAction());
    }

    SequentialActionRunner createTranslateBench() {
        return new SequentialActionRunner(new TranslateBenchAction());
    }

    /**
     * Step 0 resets the counter and step 1 does not, so both zoom calls fall in one counter run,
     * which last registers. Only the doZoom calls are timed, not the draws between steps.
     */
    class ZoomBenchAction implements SequentialAction {
        @SequentialMethod(index = 0)
        public void startZoom() {
            m_perfCounter.reset();
            m_perfCounter.start("total");
            m_mangaView.doZoom(2.0);
            m_perfCounter.stop("total");
        }

        @SequentialMethod(index = 1)
        public void zoomOut() {
            m_perfCounter.start("total");
            m_mangaView.doZoom(0.5);
            m_perfCounter.stop("total");
        }

        public void last() {
            registerBenchResult("Zoom");
        }
    }

    /**
     * Same two-step shape as the zoom bench: a translate by 500 on each axis and back, timed under
     * "total" and registered as Translate.
     */
    class TranslateBenchAction implements SequentialAction {
        @SequentialMethod(index = 0)
        public void translatePositive() {
            m_perfCounter.reset();
            m_perfCounter.start("total");
            m_mangaView.doTranslate(500.0, 500.0);
            m_perfCounter.stop("total");
        }


        @SequentialMethod(index = 1)
        public void translateNegative() {
            m_perfCounter.start("total");
            m_mangaView.doTranslate(-500.0, -500.0);
            m_perfCounter.stop("total");
        }

        public void last() {
            registerBenchResult("Translate");
        }
    }

    /**
     * Shared two-float buffer that the three mouse helpers fill, pass to applyCalibration and read
     * back.
     */
    private float[] m_pointsBuf = new float[2];

    /**
     * Layer index that both mix-brush benches activate before drawing.
     */
    static final int MIX_BRUSH_TEST_LAYER = 5;
    static final BrushProperty AIRBRUSH_PROP 
          = new BrushProperty(BrushProperty.AIR, true, true, true, 50.0f, .7f, .3f, "AirBrush");
    static final BrushProperty WATERCOLOR_PROP 
          = new BrushProperty(BrushProperty.WC, true, true, false, 40f, .7f, 1.0f, "WaterColor");

    /**
     * Returns 11 points as a flat x, y array of 22 values, stepped from the origin by tenths of
     * width and height with integer division. Example: origin (40, 40), width 62 and height 0 give
     * x = 40, 46, 52, 58, 64, 71, ... 102, with y = 40 throughout. A negative width or height
     * walks left or up from the origin.
     */
    public Integer[] createLinePoints(int xOrigin, int yOrigin, int width, int height) {
        ArrayList<Integer> points = new ArrayList<Integer>();

        for(int i = 0; i< 11; i++ ){
            points.add(i*width/10 + xOrigin);
            points.add(i*height/10 + yOrigin);
        }
        return points.toArray(new Integer[0]);
    }


    /**
     * Replays one stroke: a down at the first point, a move to every point including the first,
     * three more moves at the last point, then an up there, each timed under its own label. Needs
     * at least one x, y pair.
     */
    public void drawFromPoints(Integer[] points) {
        m_perfCounter.start("m down");
        onMouseDown(points[0], points[1]);
        m_perfCounter.stop("m down");

        for(int i = 0; i < points.length/2 ; i++){
            m_perfCounter.start("m move");
            onMouseMove(points[i*2], points[i*2+1]);
            m_perfCounter.stop("m move");
        }

        for (int i = 0; i < 3; i ++) {
            m_perfCounter.start("m move");
            onMouseMove(points[points.length-2], points[points.length-1]);
            m_perfCounter.stop("m move");
        }

        m_perfCounter.start("m up");
        onMouseUp(points[points.length-2], points[points.length-1]);
        m_perfCounter.stop("m up");
    }

    /**
     * Uses pressure 1.0 and the stylus tool type; the calibrated coordinates are truncated to int.
     */
    public void onMouseDown(int x, int y) {
        m_pointsBuf[0] = x;
        m_pointsBuf[1] = y;
        m_mangaView.applyCalibration(m_pointsBuf);
        m_native.onMouseDown((int)m_pointsBuf[0], (int)m_pointsBuf[1], 1.0f, MangaView.TOOL_TYPE_STYLUS);
    }

    public void onMouseUp(int x, int y) {
        m_pointsBuf[0] = x;
        m_pointsBuf[1] = y;
        m_mangaView.applyCalibration(m_pointsBuf);
        m_native.onMouseUp((int)m_pointsBuf[0], (int)m_pointsBuf[1], MangaView.TOOL_TYPE_STYLUS);
    }

    public void onMouseMove(int x, int y) {
        m_pointsBuf[0] = x;
        m_pointsBuf[1] = y;
        m_mangaView.applyCalibration(m_pointsBuf);
        m_native.onMouseMove((int)m_pointsBuf[0], (int)m_pointsBuf[1], 1.0f, MangaView.TOOL_TYPE_STYLUS);
    }

    SequentialActionRunner createBrushBench() {
        return new SequentialActionRunner(new PenBrushBenchAction());
    }

    SequentialActionRunner createAirBrushBench() {
        return new SequentialActionRunner(new AirBrushBenchAction());
    }

    SequentialActionRunner createWaterBrushBench() {
        return new SequentialActionRunner(new WaterBrushBenchAction());
    }

    /**
     * Draws four rows of 16 cells, one cell per layer, each cell being a rectangle with both
     * diagonals, drawn as six strokes. Step 1 starts "total" and last stops it, so the measured
     * time also spans the draws between steps.
     */
    class PenBrushBenchAction implements SequentialAction {
        static final int LAYER_NUM = 16;
        static final int OFFSET = 40;

        @SequentialMethod(index = 0)
        public void setUp() {
            // Starts a fresh benchmark canvas and adds LAYER_NUM - 1 layers; drawLinesForOneRow
            // later activates indexes 0 to 15.
            initDefaultBenchCanvas();
            for (int i = 0; i < LAYER_NUM - 1; i++) {
                m_native.addNewLayer();
            }
        }

        /**
         * Cell size divides the display less OFFSET on each side; for a 1080×1920 rect, width =
         * (1080 - 80) / 16 = 62 and height = (1920 - 80) / 4 = 460.
         */
        void drawLinesForOneRow(int rowNum) {
            int width = (m_displayRect[2] - OFFSET * 2) / LAYER_NUM;
            int height = (m_displayRect[3] - OFFSET * 2) / 4;

            for (int col = 0; col < LAYER_NUM; col++) {
                m_native.setActiveLayer(col);
                drawRect(rowNum, col, width, height);
            }
        }

        /**
         * With those sizes, cell (row 1, col 3) starts at x = 3 × 62 + 40 = 226 and y = 460 + 40 =
         * 500. The lower and right edges sit at height - 1 and width - 1, so they stay inside the
         * cell.
         */
        private void drawRect(int row, int col, int width, int height) {
            int xOrigin = col * width + OFFSET;
            int yOrigin = row * height + OFFSET;
            Integer[] points 
                = createUpperHorizontalLine(xOrigin, yOrigin, width, height);
            drawFromPoints(points);
            points = createLowerHorizontalLine(xOrigin, yOrigin, width, height);
            drawFromPoints(points);
            points = createLeftVerticalLine(xOrigin, yOrigin, width, height);
            drawFromPoints(points);
            points = createRightVerticalLine(xOrigin, yOrigin, width, height);
            drawFromPoints(points);
            points = createDiagonalOne(xOrigin, yOrigin, width, height);
            drawFromPoints(points);
            points = createDiagonalTwo(xOrigin, yOrigin, width, height);
            drawFromPoints(points);
        }

        private Integer[] createUpperHorizontalLine(int xOrigin, int yOrigin, 
                int width, int height) {
            return createHorizontalPoints(xOrigin, yOrigin, width);
        }

        public Integer[] createHorizontalPoints(int xOrigin, int yOrigin, int width) {
            return createLinePoints(xOrigin, yOrigin, width, 0);
        }

        private Integer[] createLowerHorizontalLine(int xOrigin, int yOrigin, 
                int width, int height) {
            return createHorizontalPoints(xOrigin, yOrigin + height - 1, width);
        }

        private Integer[] createRightVerticalLine(int xOrigin, int yOrigin, 
                int width, int height) {
            return createVerticalPoints(xOrigin + width - 1, yOrigin, height);
        }

        private Integer[] createLeftVerticalLine(int xOrigin, int yOrigin, 
                int width, int height) {
            return createVerticalPoints(xOrigin, yOrigin, height);
        }

        public Integer[] createVerticalPoints(int x, int yOrigin, int height) {
            return createLinePoints(x, yOrigin, 0, height);
        }

        public Integer[] createDiagonalOne(int xOrigin, int yOrigin, 
                int width, int height) {
            return createLinePoints(xOrigin, yOrigin, width, height);
        }

        /**
         * Runs from the top-right corner to the bottom-left corner by using a negative width.
         */
        public Integer[] createDiagonalTwo(int xOrigin, int yOrigin, 
                int width, int height) {
            return createLinePoints(xOrigin + width, yOrigin, - width, height);
        }

        /**
         * One row per step, so the view draws after each row. The counter reset and start sit
         * here, after setUp, to keep canvas and layer creation out of the time.
         */
        @SequentialMethod(index = 1)
        public void drawLineZero() {
            m_perfCounter.reset();
            m_perfCounter.start("total");
            drawLinesForOneRow(0);
        }

        @SequentialMethod(index = 2)
        public void drawLineOne() {
            drawLinesForOneRow(1);
        }

        @SequentialMethod(index = 3)
        public void drawLineTwo() {
            drawLinesForOneRow(2);
        }

        @SequentialMethod(index = 4)
        public void drawLineThree() {
            drawLinesForOneRow(3);
        }

        public void last() {
            m_perfCounter.stop("total");
            registerBenchResult("Pen Brush");
        }
    }

    /**
     * Draws a six-pointed star as two overlapping triangles with the air brush on layer 5 after
     * doZoom(5.0). Step 7 stops the time, registers the result and zooms by 0.2, the reciprocal of
     * 5.0, so last is left empty.
     */
    class AirBrushBenchAction implements SequentialAction {
        Integer[] m_leftToRight;
        Integer[] m_rightToBottom;
        Integer[] m_bottomToLeft;
        Integer[] m_topToRight;
        Integer[] m_rightToLeft;
        Integer[] m_leftToTop;

        @SequentialMethod(index = 0)
            public void setup() {
            AIRBRUSH_PROP.setNative(m_native);
            m_native.setActiveLayer(MIX_BRUSH_TEST_LAYER);
            m_mangaView.doZoom(5.0);
            setupStartPoints();
        }

        /**
         * Example with a 1080×1920 rect: width 1030 and height 1720, so one triangle joins (20,
         * 200), (1050, 200) and (535, 1820), and the other joins (535, 100), (1050, 1720) and (20,
         * 1720). Within each triangle, each stroke ends where the next begins.
         */
        public void setupStartPoints() {
            int width = m_displayRect[2]-50;
            int height = m_displayRect[3]-200;
            int xOrigin = 20;
            int yOrigin = 100;
            m_leftToRight = createLinePoints(xOrigin, 200, width, 0);
            m_rightToBottom = createLinePoints(xOrigin + width, 200,
                    - width/2, height - 100);
            m_bottomToLeft = createLinePoints(width/2 + xOrigin, yOrigin + height,
                    - width/2, - (height - 100));
            m_topToRight = createLinePoints(width/2 + xOrigin, yOrigin,
                    width/2, height - 100);
            m_rightToLeft = createLinePoints(xOrigin + width, yOrigin + height - 100,
                    - width, 0);
            m_leftToTop = createLinePoints(xOrigin, yOrigin + height - 100,
                    width/2, - (height - 100));
        }

        /**
         * Reset and start here rather than in setup, so the zoom and the point setup are not
         * timed.
         */
        @SequentialMethod(index = 1)
            public void drawStar1() {
            m_perfCounter.reset();
            m_perfCounter.start("total");
            drawFromPoints(m_leftToRight);
        }

        @SequentialMethod(index = 2)
            public void drawStar2() {
            drawFromPoints(m_rightToBottom);
        }

        @SequentialMethod(index = 3)
            public void drawStar3() {
            drawFromPoints(m_bottomToLeft);
        }

        @SequentialMethod(index = 4)
            public void drawStar4() {
            drawFromPoints(m_topToRight);
        }

        @SequentialMethod(index = 5)
            public void drawStar5() {
            drawFromPoints(m_rightToLeft);
        }

        @SequentialMethod(index = 6)
            public void drawStar6() {
            drawFromPoints(m_leftToTop);
        }

        @SequentialMethod(index = 7)
            public void drawDone() {
            m_perfCounter.stop("total");
            registerBenchResult("AirBrush");
            m_mangaView.doZoom(0.2);
        }

        public void last() {
        }

    }

    /**
     * Draws a rectangle outline and a centered cross with the water-color brush, using the same
     * step layout as the air brush bench.
     */
    class WaterBrushBenchAction implements SequentialAction {
        Integer[] m_leftToRight;
        Integer[] m_rightToBottom;
        Integer[] m_bottomToLeft;
        Integer[] m_leftToTop;
        Integer[] m_centerVertical;
        Integer[] m_centerHorizontal;

        /**
         * With a 1080×1920 rect, the rectangle runs from (50, 50) to (1030, 1870), and the cross
         * lies at x = 540 and y = 960.
         */
        private void setupStartPoints() {
            int width = m_displayRect[2]-100;
            int height = m_displayRect[3]-100;
            int xOrigin = 50;
            int yOrigin = 50;
            m_leftToRight = createLinePoints(xOrigin,yOrigin, width, 0);
            m_rightToBottom = createLinePoints(xOrigin+width, yOrigin, 0, height);
            m_bottomToLeft = createLinePoints(xOrigin+width, yOrigin + height, -width, 0);
            m_leftToTop = createLinePoints(xOrigin, yOrigin + height, 0, -height);
            m_centerVertical = createLinePoints(width/2 + xOrigin, yOrigin, 0, height);
            m_centerHorizontal = createLinePoints(xOrigin, height/2 + yOrigin, width, 0);
        }

        @SequentialMethod(index = 0)
            public void setup() {
            WATERCOLOR_PROP.setNative(m_native);
            m_native.setActiveLayer(MIX_BRUSH_TEST_LAYER);
            m_mangaView.doZoom(5.0);
            setupStartPoints();
            m_perfCounter.reset();
        }

        @SequentialMethod(index = 1)
            public void drawRect1() {
            m_perfCounter.reset();
            m_perfCounter.start("total");
            drawFromPoints(m_leftToRight);
        }

        @SequentialMethod(index = 2)
            public void drawRect2() {
            drawFromPoints(m_rightToBottom);
        }

        @SequentialMethod(index = 3)
            public void drawRect3() {
            drawFromPoints(m_bottomToLeft);
        }

        @SequentialMethod(index = 4)
            public void drawRect4() {
            drawFromPoints(m_leftToTop);
        }

        @SequentialMethod(index = 5)
            public void drawCross1() {
            drawFromPoints(m_centerVertical);
        }

        @SequentialMethod(index = 6)
            public void drawCross2() {
            drawFromPoints(m_centerHorizontal);
        }

        @SequentialMethod(index = 7)
            public void drawDone() {
            // Registers here, as the air brush bench does, so last has nothing left to do.
            m_perfCounter.stop("total");
            registerBenchResult("WaterBrush");
            m_mangaView.doZoom(0.2);
        }
        public void last() {
        }
    }
}
