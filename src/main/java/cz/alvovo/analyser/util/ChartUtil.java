/*
 * Builds XChart charts of trip occupancy and passenger counts and writes them to disk or shows
 * them in a Swing window. createHistogram bins raw values, createCategoryChart overlays one or two
 * such histograms as "Without PoC" and "With PoC" series, optionally relabelling bins through
 * normalizeHistogramData, and the save methods render a finished chart under a charts/ directory.
 */
package cz.alvovo.analyser.util;

import cz.alvovo.common.OutputUtil;

import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.util.Pair;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.knowm.xchart.BitmapEncoder;
import org.knowm.xchart.CategoryChart;
import org.knowm.xchart.CategoryChartBuilder;
import org.knowm.xchart.CategorySeries;
import org.knowm.xchart.Histogram;
import org.knowm.xchart.SwingWrapper;
import org.knowm.xchart.VectorGraphicsEncoder;
import org.knowm.xchart.internal.chartpart.Chart;
import org.knowm.xchart.style.CategoryStyler;
import org.knowm.xchart.style.Styler;

public class ChartUtil {

    /**
     * Relative path, so files land under the current working directory unless a directory is
     * prepended, as the bitmap saver does; the trailing slash lets chart names be appended
     * directly.
     */
    private static final String CHARTS_DIR = "charts/";

    public static void saveCapacityChartAsBitmap(
            @NotNull String outputDirPath,
            Chart<CategoryStyler, CategorySeries> chart,
            String chartName,
            BitmapEncoder.BitmapFormat format) {
        // With an empty outputDirPath the chart goes to charts/ under the working directory; the
        // directory is created before writing, and an IOException becomes an unchecked
        // RuntimeException.
        final String fullDirPath;
        if (!outputDirPath.isEmpty()) {
            fullDirPath = outputDirPath + File.separator + CHARTS_DIR;
        } else {
            fullDirPath = CHARTS_DIR;
        }
        try {
            OutputUtil.createDirIfNotExists(fullDirPath);
            BitmapEncoder.saveBitmap(chart, fullDirPath + chartName, format);
        } catch (IOException e) {
            throw new RuntimeException("Failed to save a chart.", e);
        }
    }

    /**
     * Always writes under CHARTS_DIR relative to the working directory, as there is no
     * output-directory parameter here.
     */
    public static void saveCapacityChartAsVector(
            Chart<?, ?> chart,
            String chartName,
            VectorGraphicsEncoder.VectorGraphicsFormat format) {
        try {
            VectorGraphicsEncoder.saveVectorGraphic(chart, CHARTS_DIR + chartName, format);
        } catch (IOException e) {
            throw new RuntimeException("Failed to save a chart.", e);
        }
    }

    public static void displayCapacityChart(Chart<?, ?> chart) {
        new SwingWrapper<>(chart).displayChart();
    }

    /**
     * Draws actual volume per trip and, when yData2 is given, a "Max capacity" series; overlapping
     * puts both bars in one slot per x value. Each y list must match xData in length.
     */
    public static Chart<CategoryStyler, CategorySeries> createCapacityChart(
            @NotNull List<?> xData,
            @NotNull List<? extends Number> yData,
            @Nullable List<? extends Number> yData2) {
        CategoryChart chart =
                new CategoryChartBuilder().width(1000).height(800).title("Trip fullness").xAxisTitle("Trip ID")
                        .yAxisTitle("Num of passengers").build();

        chart.getStyler().setLegendPosition(Styler.LegendPosition.InsideNW);
        chart.getStyler().setAvailableSpaceFill(0.99);
        chart.getStyler().setOverlapped(true);

        chart.addSeries("Actual volume", xData, yData);

        if (yData2 != null) {
            chart.addSeries("Max capacity", xData, yData2);
        }

        return chart;
    }

    @NotNull
    public static Histogram createHistogram(@NotNull List<? extends Number> data) {
        // Bins start at 0, and an empty data list falls back to a maximum of 100.
        int min = 0;
        double max =
                data.stream()
                        .map(Number::doubleValue)
                        .max(Comparator.comparingDouble(Number::doubleValue))
                        .orElse(100.0);
        // Rounds the maximum to the nearest hundred and adds a hundred, which always stays above
        // the maximum since rounding loses at most 50: max 237 gives 300 and 15 bins, max 260
        // gives 400 and 20 bins, empty data gives 200 and 10 bins.
        int upperBound = (int) (Math.round(max / 100.0) * 100L + 100);

        int numOfBins = upperBound / 20; // Each bin is 20 units wide.
        return new Histogram(data, numOfBins, min, upperBound);
    }

    /**
     * Returns null only when both histograms are null; otherwise a null one is simply omitted from
     * the chart.
     */
    @Contract("null, null -> null")
    @Nullable
    public static Chart<CategoryStyler, CategorySeries> createCategoryChart(
            @Nullable Histogram histogramAWithoutCs,
            @Nullable Histogram histogramBWithCs,
            boolean normalizeHistogramData) {
        if (histogramAWithoutCs == null && histogramBWithCs == null) {
            return null;
        }
        CategoryChart chart =
                new CategoryChartBuilder()
                        .width(1600)
                        .height(800)
                        .xAxisTitle("Trip segment occupancy (%)")
                        .yAxisTitle("Number of trip segments")
                        .build();

        Font baseFont = chart.getStyler().getBaseFont();
        Font chartTitleFont = new Font(baseFont.getName(), Font.BOLD, 25);
        Font annotationsFont = new Font(baseFont.getName(), baseFont.getStyle(), 30);
        Font axisTitleFont = new Font(baseFont.getName(), baseFont.getStyle(), 40);
        Font tickFont = new Font(baseFont.getName(), baseFont.getStyle(), 30);

        chart.getStyler().setChartTitleFont(chartTitleFont);
        chart.getStyler().setAxisTitleFont(axisTitleFont);
        chart.getStyler().setAxisTickLabelsFont(tickFont);
        chart.getStyler().setLegendFont(annotationsFont);
        chart.getStyler().setAnnotationsFont(annotationsFont);

        chart.getStyler().setAvailableSpaceFill(.7);

        chart.getStyler().setChartPadding(10);
        chart.getStyler().setAxisTickPadding(10);
        chart.getStyler().setAxisTitlePadding(20);

        chart.getStyler().setLegendPadding(20);
        chart.getStyler().setInfoPanelPadding(20);

        chart.getStyler().setOverlapped(true);

        chart.getStyler().setLegendPosition(Styler.LegendPosition.InsideNE);

        chart.getStyler().setHasAnnotations(true);

        // Raw bin centres and counts are used unless normalisation is requested, in which case x
        // becomes range labels.
        List<Double> yDataA = null;
        if (histogramAWithoutCs != null) {
            List<?> xDataA = histogramAWithoutCs.getxAxisData();
            yDataA = histogramAWithoutCs.getyAxisData();
            if (normalizeHistogramData) {
                Pair<List<?>, List<Double>> dataA = normalizeHistogramData(histogramAWithoutCs);
                xDataA = dataA.getKey();
                yDataA = dataA.getValue();
            }
            chart.addSeries("Without PoC", xDataA, yDataA);
        }

        List<Double> yDataB = null;
        if (histogramBWithCs != null) {
            List<?> xDataB = histogramBWithCs.getxAxisData();
            yDataB = histogramBWithCs.getyAxisData();
            if (normalizeHistogramData) {
                Pair<List<?>, List<Double>> dataB = normalizeHistogramData(histogramBWithCs);
                xDataB = dataB.getKey();
                yDataB = dataB.getValue();
            }
            chart.addSeries("With PoC", xDataB, yDataB);
        }

        if (histogramAWithoutCs != null && histogramBWithCs != null) {
            // Annotations are hidden when both data sets are on the chart.
            chart.getStyler().setHasAnnotations(false);
        }

        Double yAxisMax = getMaxYValue(yDataA, yDataB);
        // Leaves headroom of 20% of the tallest bar, truncated to an integer, with a floor of 10:
        // tallest 47 gives 47 + 9 = 56, tallest 5 gives 10.
        chart.getStyler().setYAxisMax(Math.max(10d, yAxisMax + (int) (0.2 * yAxisMax)));

        return chart;
    }

    /**
     * Largest value across both lists; a null or empty list contributes 0, so two missing lists
     * give 0.
     */
    private static Double getMaxYValue(List<Double> yDataA, List<Double> yDataB) {
        Double maxA = 0d;
        if (yDataA != null) {
            maxA = yDataA.stream().max(Comparator.comparingDouble(d -> d)).orElse(0d);
        }
        if (yDataB == null) {
            return maxA;
        }
        Double maxB = yDataB.stream().max(Comparator.comparingDouble(d -> d)).orElse(0d);
        if (maxB > maxA) {
            return maxB;
        } else {
            return maxA;
        }
    }

    /**
     * Turns bin centres into range labels using half the bin width: with min 0, max 300 and 15
     * bins, delta is 10, so centre 10 becomes "0-20". The first bin whose centre is at least 200
     * becomes a single "N+" label whose count sums that bin and all later ones, and the loop stops
     * there.
     */
    private static Pair<List<?>, List<Double>> normalizeHistogramData(@NotNull Histogram histogram) {
        List<Double> xAxisData = histogram.getxAxisData();
        List<Double> yAxisData = histogram.getyAxisData();

        List<String> normalizedXValues = new ArrayList<>();
        List<Double> normalizedYValues = new ArrayList<>();

        for (int i = 0; i < xAxisData.size(); i++) {
            Double xAxisValue = xAxisData.get(i);
            Double yAxisValue = yAxisData.get(i);
            double delta = (histogram.getMax() - histogram.getMin()) / histogram.getNumBins() / 2.0;
            if (xAxisValue >= 200.0) {
                normalizedXValues.add(String.format("%.0f+", xAxisValue - delta));
                double sum =
                        yAxisData.subList(i, xAxisData.size()).stream()
                                .mapToDouble(Double::doubleValue)
                                .sum();
                normalizedYValues.add(sum);
                break;
            }
            normalizedXValues.add(String.format("%.0f-%.0f", xAxisValue - delta, xAxisValue + delta));
            normalizedYValues.add(yAxisValue);

        }

        return new Pair<>(normalizedXValues, normalizedYValues);
    }

}
