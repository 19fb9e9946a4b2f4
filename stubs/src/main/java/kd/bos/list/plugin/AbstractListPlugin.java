package kd.bos.list.plugin;

import kd.bos.form.PageCache;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.mvc.list.ListView;

/**
 * Stand-in for the host platform: the base of a list form plug-in: its view, its page cache and
 * the events of a toolbar click and of a list export, which do nothing here.
 */
public class AbstractListPlugin {

    private ListView view;
    private final PageCache pageCache = new PageCache();

    /** Host side: the view the plug-in runs in. */
    public void setView(ListView view) {
        this.view = view;
    }

    public ListView getView() {
        return view;
    }

    public PageCache getPageCache() {
        return pageCache;
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
    }

    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
    }

    public void afterExportFile(ExportFileEvent e) {
    }
}
