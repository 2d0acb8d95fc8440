/*
 * Builds a JFreeChart pie plot from a map produced by an expression. initialize, run when the
 * model loads, first initializes the inherited settings, then the Data expression, and records an
 * error if that expression cannot yield a Map. makePlot, called per request, evaluates the
 * expression, copies each entry into a DefaultPieDataset as key and value, and returns a PiePlot
 * with standard tooltips.
 */
package org.ow2.opensuit.xml.chart;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.data.general.DefaultPieDataset;
import org.ow2.opensuit.xml.base.binding.Expression;
import org.ow2.opensuit.xmlmap.annotations.XmlChild;
import org.ow2.opensuit.xmlmap.annotations.XmlDoc;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;
import org.ow2.opensuit.xmlmap.interfaces.IInitializationSupport;

@XmlDoc("A pie chart: one section per data key, sized by its value, with the value in the section's tooltip.")
@XmlElement
public class PieChart extends BaseChart {

	// =================================================================================================================
	// PROPERTIES
	// =================================================================================================================

	@XmlDoc("The chart data."
			+ "<br>This expression returns a map (java.util.Map) of section keys to numbers; sections come in the map's order."
			+ "<br>Supported contextual beans: $control."
			)
	@XmlChild(name="Data")
	private Expression data;

	// =================================================================================================================
	// INITIALIZABLE
	// =================================================================================================================

	@Override
	public void initialize(IInitializationSupport initSupport, Object additionalSupport) {
		super.initialize(initSupport, additionalSupport);
		// The type check runs only when Data initialized without error, so a broken expression is
		// not reported twice; InitializableObjInfoHolder also returns false for a null Data, which
		// skips the check.
		if (initSupport.initialize(data) && !data.isConvertible(Map.class)) {
			initSupport.addValidationMessage(this, "Data", IInitializationSupport.ERROR, "Expression 'Data' must return a map (java.util.Map) of keys to numbers.");
		}
	}

	// =================================================================================================================
	// WORK
	// =================================================================================================================

	@SuppressWarnings("rawtypes")
	public Plot makePlot(HttpServletRequest request) throws Exception {
		DefaultPieDataset dataset = new DefaultPieDataset();
		// A null map gives an empty dataset, so the plot has no sections instead of failing.
		Map<?, ?> values = (Map<?, ?>) data.invoke(request);
		if (values != null) {
			for (Map.Entry<?, ?> entry : values.entrySet()) {
				// Each key must be Comparable and each value a Number, or the cast throws;
				// sections follow the map's iteration order, so a LinkedHashMap {a=3, b=1} gives
				// section a, three quarters of the pie, then b.
				dataset.setValue((Comparable) entry.getKey(), (Number) entry.getValue());
			}
		}
		PiePlot plot = new PiePlot(dataset);
		// Each section gets a tooltip built from its key and value.
		plot.setToolTipGenerator(new StandardPieToolTipGenerator());
		return plot;
	}
}
