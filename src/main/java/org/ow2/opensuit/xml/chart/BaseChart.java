/*
 * Renders a chart as an HTML image plus a client-side image map, and answers the follow-up
 * requests for the PNG and a refreshed map through service URLs registered under this component's
 * path. Subclasses supply only the plot through makePlot. getData wraps it in a chart and caches
 * it per component in the current page context, rebuilding it only when the ChartTime expression
 * reports newer data. render writes the map and an img tag whose src calls serveImage. With
 * auto-reload it also emits a timer that calls reloadMap, which rebuilds the chart and parks a
 * freshly drawn image so the next serveImage sends the image the new map describes.
 */
package org.ow2.opensuit.xml.chart;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.encoders.EncoderUtil;
import org.jfree.chart.imagemap.ImageMapUtilities;
import org.jfree.chart.plot.Plot;
import org.jfree.ui.RectangleInsets;
import org.ow2.opensuit.core.session.OpenSuitSession;
import org.ow2.opensuit.core.session.PageContext;
import org.ow2.opensuit.core.util.HtmlUtils;
import org.ow2.opensuit.core.util.UrlBuilder;
import org.ow2.opensuit.xml.base.Application;
import org.ow2.opensuit.xml.base.binding.Do;
import org.ow2.opensuit.xml.base.binding.Expression;
import org.ow2.opensuit.xml.base.html.IFrame;
import org.ow2.opensuit.xml.base.html.IView;
import org.ow2.opensuit.xml.base.page.IPage;
import org.ow2.opensuit.xml.interfaces.IBeanProvider;
import org.ow2.opensuit.xmlmap.annotations.XmlAncestor;
import org.ow2.opensuit.xmlmap.annotations.XmlAttribute;
import org.ow2.opensuit.xmlmap.annotations.XmlChild;
import org.ow2.opensuit.xmlmap.annotations.XmlChildren;
import org.ow2.opensuit.xmlmap.annotations.XmlDoc;
import org.ow2.opensuit.xmlmap.annotations.XmlElement;
import org.ow2.opensuit.xmlmap.interfaces.IInitializable;
import org.ow2.opensuit.xmlmap.interfaces.IInitializationSupport;

/**
 * Concrete subclasses only implement makePlot; caching, HTTP cache headers, image maps and the
 * $control bean are all handled here.
 */
@XmlDoc("This is the base abstract component that enables JFreeChart integration in open SUIT.")
@XmlElement
public abstract class BaseChart implements IView, IInitializable, IBeanProvider {

	/**
	 * Obtained for the runtime class, so the debug timing messages are attributed to the concrete
	 * chart subclass.
	 */
	protected Log logger = LogFactory.getLog(getClass());
	

	// =================================================================================================================
	// PROPERTIES
	// =================================================================================================================
	
	@XmlAncestor
	protected Application root;

	/**
	 * Fallback for every bean name other than $control; when absent, unknown names resolve to
	 * null.
	 */
	@XmlAncestor
	private IBeanProvider parentProvider;
	
	/**
	 * Also the upper bound accepted for the "w" request parameter in getSizeParameter.
	 */
	@XmlDoc("Image width (in pixels).")
	@XmlAttribute(name="Width",required=true)
	private int width;

	/**
	 * Also the upper bound accepted for the "h" request parameter in getSizeParameter.
	 */
	@XmlDoc("Image height (in pixels).")
	@XmlAttribute(name="Height",required=true)
	private int height;

	@XmlDoc("Determines whether the char displays the legend.Default: true.")
	@XmlAttribute(name="ShowLegend",required=false)
	private boolean showLegend = true;
	
	/**
	 * render treats a missing expression, or any value of 0 or less, as no auto-reload.
	 */
	@XmlDoc("Enables chart auto-reload."
			+ "<br>This expression returns the auto-reload time interval (in milliseconds)."
			+ "<br>A null value (0) disables the auto-reload behavior."
			+ "<br>Note: with auto-reload behavior, the 'ChartTime' expression should always return System.currentTimeMillis()"
			)
	@XmlChild(name="AutoReloadInterval",required=false)
	protected Expression autoReloadInterval;
	
	/**
	 * getData compares this value with the cached chart's time: cached 1000 and expression 1000
	 * reuses the cache, expression 1001 rebuilds.
	 */
	@XmlDoc("The chart time."
			+ "<br>This expression returns a timestamp (long) representing the latest time when data required to produce the chart was computed."
			)
	@XmlChild(name="ChartTime")
	protected Expression chartTime;

	/**
	 * Reused as the PNG file name, the HTML img name, the alt text and the "title" parameter
	 * passed to the image and map requests.
	 */
	@XmlDoc("The chart title."
			+ "<br>This will be displayed inside the chart image, and will also be used as the image filename."
			)
	@XmlChild(name="Title")
	protected Expression title;

	/**
	 * preRender runs these in declared order; they may call $control.invalidate() to force a
	 * rebuild.
	 */
	@XmlDoc("Some actions to perform at prerender time."
			+ "<br>This is where you may use the $control object to invalidate() the cached chart."
			)
	@XmlChildren(name="OnPreRender",minOccurs=0)
	private Do[] onPreRender;

	/**
	 * getPathID prefers the page path and falls back to the frame name only when there is no page.
	 */
	@XmlAncestor
	private IPage page;

	@XmlAncestor
	private IFrame frame;

	
	// =================================================================================================================
	// GENERIC
	// =================================================================================================================

	public String getPathID() {
		// With page path "/home" this yields "/home/Chart"; otherwise a frame named "main" yields
		// "/main/Chart". The frame is dereferenced unguarded, so one of the two ancestors must
		// exist.
		if (page != null) {
			return page.getPath() + "/Chart";
		}
		return "/" + frame.getName() + "/Chart";
	}
	
	// =================================================================================================================
	// INITIALIZABLE
	// =================================================================================================================
	
	public void initialize(IInitializationSupport initSupport, Object additionalSupport) {
		// Register request handler.
		root.registerRequestHandler(getPathID(), this);
		// Init expressions.
		if (chartTime != null && initSupport.initialize(chartTime) && !chartTime.isConvertible(Long.class)) {
			// Because of the short-circuit, the type check runs only when initSupport.initialize
			// returned true, so a failed initialization adds no second message here.
			initSupport.addValidationMessage(this, "ChartTime", IInitializationSupport.ERROR, "Expression 'ChartTime' must return a long (timestamp).");
		}
		if (autoReloadInterval != null && initSupport.initialize(autoReloadInterval) && !autoReloadInterval.isConvertible(Integer.class)) {
			initSupport.addValidationMessage(this, "AutoReloadInterval", IInitializationSupport.ERROR, "Expression 'AutoReloadInterval' must return a number.");
		}
	}

	
	// =================================================================================================================
	// WORK
	// =================================================================================================================
	
	protected String getTitle(HttpServletRequest request) {
		// Any failure evaluating the title falls back to "chart"; render evaluates the title
		// directly instead, so errors there propagate.
		try {
			return title.invoke(request, String.class);
		} catch (Exception e) {
			// Fall back to a default title.
			return "chart";
		}
	}
	
	/**
	 * Each action runs in the same request before render; an exception from one stops the
	 * remaining actions and propagates.
	 */
	public void preRender(HttpServletRequest request) throws Exception {
		if (onPreRender != null) {
			for (Do todo : onPreRender) {
				todo.invoke(request);
			}
		}
	}

	/**
	 * Writes, in order, the optional reload script, the image map and the img tag into the page's
	 * writer; the image bytes are fetched later by the browser through serveImage.
	 */
	public void render(HttpServletRequest request, HttpServletResponse response)
	throws Exception
	{
		// Prepare look.
		int autoReloadInterval = 0;
		// With no expression the local stays 0, which skips the auto-reload block below.
		if (this.autoReloadInterval != null) {
			autoReloadInterval = this.autoReloadInterval.invoke(request, Integer.class);
		}
		String titleStr = title.invoke(request, String.class);
		// The title doubles as the file name, so the image URL ends in "<title>.png".
		String fileNameNoExt = titleStr;
		// These equal the configured maxima, so the sizes pass getSizeParameter when serveImage
		// and reloadMap read them back.
		int w = width;
		int h = height;
		// Image url.
		UrlBuilder url = root.createServiceUrl(request, this, "serveImage", fileNameNoExt+".png");
		// Size and title travel as parameters because serveImage runs in a separate request and
		// rebuilds or looks up the chart from them.
		url.setParameter("w", String.valueOf(w));
		url.setParameter("h", String.valueOf(h));
		url.setParameter("title", titleStr);
		// Chart data & image map info.
		CachedChartData data = getData(request, titleStr);
		// Only the hotspot areas are needed here to write the map; the real pixels are produced
		// later by serveImage.
		ChartRenderingInfo info = computeInfo(data.chart, w, h);

		// Ids.
		String imgName = HtmlUtils.formatId(fileNameNoExt);
		// Derived from the image name so the img usemap and the map written by reloadMap refer to
		// the same map element.
		String mapName = imgName + "_map";
		
		PrintWriter writer = response.getWriter();
		
		// Auto-reload ?
		if (autoReloadInterval > 0) {
			// JS support.
			HtmlUtils.includeBaseJavaScript(request, response, "Common.js");
			// Chart.js is expected to define the Chart_reload function called by the timer below.
			HtmlUtils.includeJavaScript(request, response, "org/ow2/opensuit/xml/chart/Chart.js");
			// Url to get map.
			UrlBuilder urlMap = root.createServiceUrl(request, this, "reloadMap", mapName);
			urlMap.setParameter("w", String.valueOf(w));
			urlMap.setParameter("h", String.valueOf(h));
			// Tells reloadMap which map name to write so the reloaded map replaces the existing
			// one.
			urlMap.setParameter("name", mapName);
			urlMap.setParameter("title", titleStr);
			// Inline js.
			writer.println("<script language=javascript>");
			// With an interval of 5000 this emits setInterval calling Chart_reload every 5000 ms
			// with the img name and the map URL.
			writer.println("setInterval(\"Chart_reload('"+imgName+"', '"+urlMap.toUrl(response.getCharacterEncoding(), false)+"')\", "+autoReloadInterval+");");
			writer.println("</script>");
		}
		
		// Image map.
		ImageMapUtilities.writeImageMap(writer, mapName, info);
		
		// Image.
		writer.print("<img class='osuit-Chart'");
			writer.print(" name='"); writer.print(imgName); writer.print("'");
			writer.print(" usemap='#"); writer.print(HtmlUtils.encode2HTML(mapName)); writer.print("'");
			writer.print(" width="); writer.print(String.valueOf(w));
			writer.print(" height="); writer.print(String.valueOf(h));
			writer.print(" alt='"); writer.print(HtmlUtils.encode2HTML(titleStr)); writer.print("'");
			// src targets serveImage, which reads the same cache entry that render just used or
			// built.
			writer.print(" src='"); writer.print(url.toUrl(response.getCharacterEncoding(), true)); writer.print("'");
			writer.print(">");
	}

	/**
	 * Draws the chart once through an InoperantGraphics wrapper on a 1x1 image, purely to fill
	 * info with entity areas for the image map. The timing is logged in finally, so it is logged
	 * even if drawing throws.
	 */
	private ChartRenderingInfo computeInfo(JFreeChart chart, int w, int h) {
		long start = System.currentTimeMillis();
		try {
			ChartRenderingInfo info = new ChartRenderingInfo();
			BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = new InoperantGraphics(img.createGraphics());
			chart.draw(g2, new Rectangle2D.Double(0, 0, w, h), info);
			return info;
		} finally {
			long end = System.currentTimeMillis();
			logger.debug("Chart info ("+w+"x"+h+") computed in "+(end-start)+" ms");
		}
	}
	
	/**
	 * Renders the real image at w x h; reloadMap passes an info to collect map areas during the
	 * same draw, while serveImage passes null.
	 */
	private BufferedImage makeImage(JFreeChart chart, int w, int h, ChartRenderingInfo info) {
		long start = System.currentTimeMillis();
		try {
			return chart.createBufferedImage(w, h, info);
		} finally {
			long end = System.currentTimeMillis();
			logger.debug("Chart image ("+w+"x"+h+") computed in "+(end-start)+" ms");
		}
	}
	
	private JFreeChart makeChart(HttpServletRequest request, String title)
	throws Exception
	{
		logger.debug("makeChart('"+title+"')");
		
		Plot plot = makePlot(request);
		// Leaves no top margin and 5 pixels on the left, bottom and right of the plot.
		plot.setInsets(new RectangleInsets(0, 5, 5, 5));
		return new JFreeChart(
				title,
				JFreeChart.DEFAULT_TITLE_FONT,
				plot,
				showLegend
				);
	}

	/**
	 * Checks in order: an image parked by reloadMap, then chart freshness against ChartTime, then
	 * a full rebuild stored in the page context cache.
	 */
	private CachedChartData getData(HttpServletRequest request, String title) throws Exception {
		CachedChartData data = getCache(request);
		if (data != null && data.newImage != null) {
			// A reloadMap request has prepared a new image waiting to be served:
			// reuse it so that the image map does correspond to the served image.
			logger.debug("getData(): a new image is waiting to be served: use cached image.");
			return data;
		}
		// Evaluated only when no image is waiting; a null result fails on unboxing to long.
		long time = chartTime.invoke(request, Long.class);
		// Example: cached time 2000 against a ChartTime of 1500 reuses the cache; a ChartTime of
		// 2500 rebuilds it.
		if (data != null && data.time >= time) {
			logger.debug("getData(): cached chart still valid. Reuse cache.");
			return data;
		}
		// Re-build chart.
		logger.debug("getData(): compute chart.");
		Plot plot = makePlot(request);
		plot.setInsets(new RectangleInsets(0, 5, 5, 5));
		data = new CachedChartData();
		// The new entry starts with no waiting image.
		data.chart = makeChart(request, title);
		data.time = time;
		// Replaces any earlier entry for this component in the current page context.
		setCache(request, data);
		return data;
	}
	
	// =================================================================================================================
	// SERVICES
	// =================================================================================================================
	
	//--------------------------------------------------------------------
	// Recompute chart, image and image map.
	//--------------------------------------------------------------------
	
	public void reloadMap(HttpServletRequest request, HttpServletResponse response)
	throws Exception
	{
		// Params.
		int w = getSizeParameter(request, "w", width);
		// Both sizes must lie between 1 and the configured width or height, otherwise the request
		// fails before the cache is touched.
		int h = getSizeParameter(request, "h", height);
		String mapName = request.getParameter("name");
		String title = request.getParameter("title");
		// Re-create chart anyways.
		removeCache(request);
		// Build map info.
		CachedChartData data = getData(request, title);
		// Filled during the real draw below, so the map written later matches the pixels of the
		// parked image exactly.
		ChartRenderingInfo info = new ChartRenderingInfo();
		// The parked image makes the next getData call return this entry without checking
		// ChartTime, and serveImage then sends it.
		data.newImage = makeImage(data.chart, w, h, info);
		// Write headers.
		OpenSuitSession session = OpenSuitSession.getSession(request);
		// The charset comes from the session's locale configuration.
		response.setContentType("text/html;charset="+session.getLocaleConfig().getCharSet());
		// All three headers disable caching so every timer tick fetches a fresh map.
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);
		// Write map.
		PrintWriter writer = response.getWriter();
		// The response body is only the map markup for mapName.
		ImageMapUtilities.writeImageMap(writer, mapName, info);
		writer.flush();
		writer.close();
	}
	
	//--------------------------------------------------------------------
	// Serve waiting image.
	//--------------------------------------------------------------------
	
	public void serveWaiting(HttpServletRequest request, HttpServletResponse response)
	throws Exception
	{
		// getDateHeader returns -1 when the header is absent, so any positive value means the
		// browser already holds this placeholder.
		long ifModifiedSince = request.getDateHeader("If-Modified-Since");
		if (ifModifiedSince > 0) {
			// Already sent => send 304.
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			return;
		}

		int w = getSizeParameter(request, "w", width);
		int h = getSizeParameter(request, "h", height);

		// The placeholder is a solid red image at the requested size.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
		Graphics g = img.getGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, w, h);
		long now = System.currentTimeMillis();
		
		// Cache control.
		response.setHeader("Pragma", "");
		// Public caching for 86400 seconds (one day), so browsers rarely come back; when they do,
		// the 304 branch above answers.
		response.setHeader("Cache-Control", "public");                       		// full caching
		response.addHeader("Cache-Control" ,"max-age=86400");                   	// cache 1 day
		response.setDateHeader("Last-Modified", now);
		response.setDateHeader("Date", now);
		
		// Common
		response.setContentType("image/png");
		OutputStream output = response.getOutputStream();
		EncoderUtil.writeBufferedImage(img, "png", output);
		output.flush();
		output.close();
	}

	//--------------------------------------------------------------------
	// Serve image.
	//--------------------------------------------------------------------
	
	public void serveImage(HttpServletRequest request, HttpServletResponse response)
	throws Exception
	{
		// Img params.
		String titleStr = request.getParameter("title");
		// An out-of-range or missing size throws before any data is looked up or output written.
		int w = getSizeParameter(request, "w", width);
		int h = getSizeParameter(request, "h", height);

		// Data.
		CachedChartData data = getData(request, titleStr);
		// The waiting image is taken and cleared so it is served once; later requests render from
		// the cached chart.
		BufferedImage cachedImage = data.newImage;
		data.newImage = null;
		// Last-Modified is the chart's data time, not the render time, so an unchanged chart keeps
		// the same validator across requests.
		long lastModified = data.time;
		
		// If modified since (cache control).
		long ifModifiedSince = request.getDateHeader("If-Modified-Since");
		
		// ModifiedSince and LastModified are in seconds resolution.
		if ((lastModified/1000) <= (ifModifiedSince/1000)) {
			// Reached when the chart time in whole seconds is not after the client's copy, e.g.
			// lastModified 5999 gives 5 and a header of 5000 gives 5, so 5 <= 5 sends 304.
			logger.debug("serveImage(): client cache still valid: not modified (304)");
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			return;
		}
		
		if (ifModifiedSince == 0) {
			logger.debug("serveImage(): no client cache: serve.");
		} else {
			logger.debug("serveImage(): client cache obsolete: serve.");
		}

		// NOW!
		long now = System.currentTimeMillis();

		// Cache control.
		response.setHeader("Pragma", "");
		// Combined with must-revalidate and max-age=0, the browser asks on every display, which
		// lets the seconds comparison above answer with 304.
		response.setHeader("Cache-Control", "public");                       					// full caching
		response.addHeader("Cache-Control", "must-revalidate");                           		// Http 1.1: check with server
		response.addHeader("Cache-Control", "max-age=0");                                        // Http 1.1: check with server
		response.setDateHeader("Last-Modified", lastModified);
		response.setDateHeader("Date", now);
		
		// Common
		response.setContentType("image/png");
		OutputStream output = response.getOutputStream();

		// Null when no reloadMap preceded this request, so the image is drawn at the requested
		// size without collecting map areas.
		if (cachedImage == null) {
			// No image waiting to be served: render one.
			cachedImage = makeImage(data.chart, w, h, null);
		}
		
		// Encodes the image as PNG straight into the response stream.
		EncoderUtil.writeBufferedImage(cachedImage, "png", output);
		output.flush();
		output.close();
	}
	
	// =================================================================================================================
	// ABSTRACT
	// =================================================================================================================
	
	public abstract Plot makePlot(HttpServletRequest request) throws Exception;

	/**
	 * Accepts only 1 to max: with max 400, "400" passes while "0" or "401" throw
	 * IllegalArgumentException. A missing or non-numeric parameter makes parseInt throw
	 * NumberFormatException instead.
	 */
	private int getSizeParameter(HttpServletRequest request, String name, int max) {
		int value = Integer.parseInt(request.getParameter(name));
		if (value <= 0 || value > max) {
			throw new IllegalArgumentException("Invalid image size parameter '" + name + "': " + value);
		}
		return value;
	}

	// =================================================================================================================
	// CACHE
	// =================================================================================================================

	private static class CachedChartData implements Serializable {
		/**
		 * The chart's data time for freshness checks.
		 */
		private static final long serialVersionUID = 1L;
		public BufferedImage newImage; // used to keep another "version" of the image waiting for serving. Non null if it is to be used.
		public JFreeChart chart;
		public long time; // chart validity time.
	}
	
	/**
	 * Entries are keyed by this component inside a map held by the current page context, so each
	 * page context keeps its own chart. Returns null when that map or the entry is absent.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private CachedChartData getCache(HttpServletRequest request) {
		// Session.
		OpenSuitSession session = OpenSuitSession.getSession(request);
		// Context
		PageContext ctx = session.getCurrentPageContext();
		// Cache Map.
		HashMap<Object, CachedChartData> obj2Cache = (HashMap)ctx.getAttribute("_chartCache_");
		// The map does not exist until the first setCache in this page context.
		if (obj2Cache == null) {
			return null;
		}
		// Chart data.
		return obj2Cache.get(this);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void setCache(HttpServletRequest request, CachedChartData cache) {
		// Session.
		OpenSuitSession session = OpenSuitSession.getSession(request);
		// Context
		PageContext ctx = session.getCurrentPageContext();
		// Cache Map.
		HashMap<Object, CachedChartData> obj2Cache = (HashMap)ctx.getAttribute("_chartCache_");
		if (obj2Cache == null) {
			// Created lazily with capacity 1 and stored under the same attribute name that
			// getCache and removeCache read.
			obj2Cache = new HashMap<Object, CachedChartData>(1);
			ctx.setAttribute("_chartCache_", obj2Cache);
		}
		// Chart data.
		obj2Cache.put(this, cache);
	}

	/**
	 * A no-op when no map exists; otherwise the next getData rebuilds the chart from scratch.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void removeCache(HttpServletRequest request) {
		// Session.
		OpenSuitSession session = OpenSuitSession.getSession(request);
		// Context
		PageContext ctx = session.getCurrentPageContext();
		// Cache Map.
		HashMap<Object, CachedChartData> obj2Cache = ((HashMap)ctx.getAttribute("_chartCache_"));
		if (obj2Cache == null) {
			return;
		}
		obj2Cache.remove(this);
	}

	// =================================================================================================================
	// IBEANPROVIDER
	// =================================================================================================================

	public static final String CONTROL_BEAN = "$control";

	/**
	 * The $control bean: controls this chart in the request's page context.
	 */
	public class Control {
		/**
		 * Captured when the bean is created, so invalidate acts on that request's page context.
		 */
		private HttpServletRequest request;

		private Control(HttpServletRequest iRequest) {
			request = iRequest;
		}

		/**
		 * Drops the cached chart: the next render rebuilds it.
		 */
		public void invalidate() {
			removeCache(request);
		}
	}

	/**
	 * $control is resolved here; other names go to the parent provider, or resolve to null when
	 * there is none.
	 */
	public Class<?> getBeanType(String iName) throws UnresolvedBeanError {
		if (CONTROL_BEAN.equals(iName)) {
			return Control.class;
		}
		if (parentProvider != null) {
			return parentProvider.getBeanType(iName);
		}
		return null;
	}

	/**
	 * Mirrors getBeanType, reporting Control as the generic type of $control.
	 */
	public Type getBeanGenericType(String iName) throws UnresolvedBeanError {
		if (CONTROL_BEAN.equals(iName)) {
			return Control.class;
		}
		if (parentProvider != null) {
			return parentProvider.getBeanGenericType(iName);
		}
		return null;
	}

	/**
	 * A new Control bound to the caller's request is created on each lookup of $control.
	 */
	public Object getBeanValue(HttpServletRequest iRequest, String iName) throws Exception {
		if (CONTROL_BEAN.equals(iName)) {
			return new Control(iRequest);
		}
		if (parentProvider != null) {
			return parentProvider.getBeanValue(iRequest, iName);
		}
		return null;
	}
	
}
