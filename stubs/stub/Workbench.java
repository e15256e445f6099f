/*
 * 대역(stand-in): 이클립스 워크벤치와 WTP HTML 에디터를 대신하는 작은 프로그램. 플러그인이 아니며
 * 플러그인 jar 에 들어가지 않는다.
 *
 * 이클립스처럼 플러그인의 plugin.xml 을 읽어 거기 적힌 클래스를 만들고 부른다: earlyStartup(),
 * 파일마다 에디터 탭 하나(Document 위의 JFace SourceViewer), 뷰들(init(IViewSite) 뒤
 * createPartControl), 탭 선택·닫기를 뷰의 파트 리스너에 partActivated·partClosed 로 알리고,
 * Ctrl+Space 는 WTP 처럼 CompletionProposalInvocationContext 로 제안 계산기를 부른다.
 * 워크벤치 인터페이스는 java.lang.reflect.Proxy 로, 플러그인이 부르는 멤버만 답한다.
 * 워크스페이스는 없다 — 카탈로그는 번들 사본을 쓴다.
 */
package stub;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.wst.sse.ui.contentassist.CompletionProposalInvocationContext;
import org.eclipse.wst.sse.ui.contentassist.ICompletionProposalComputer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Workbench {

    private static final String HTML = "org.eclipse.wst.html.core.htmlsource";

    public final Shell shell;
    /** 뷰 id → 뷰. */
    public final Map<String, ViewPart> views = new LinkedHashMap<>();
    private final List<ICompletionProposalComputer> computers = new ArrayList<>();
    private final List<IPartListener2> partListeners = new ArrayList<>();
    private final CTabFolder editors;

    /** plugin.xml 의 startup 을 부르고, 파일마다 에디터를 연 뒤 뷰를 만든다. */
    public Workbench(Display display, Path... files) throws Exception {
        Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(Workbench.class.getClassLoader().getResourceAsStream("plugin.xml")).getDocumentElement();
        List<Element> viewElements = new ArrayList<>();
        for (Element ext : children(plugin, "extension")) {
            String point = ext.getAttribute("point");
            for (Element e : children(ext, "*")) {
                // earlyStartup is called synchronously on the calling thread while the plugin.xml
                // is read, before any widget exists; Eclipse calls it on a separate thread after
                // the workbench starts.
                if (point.equals("org.eclipse.ui.startup")) {
                    ((IStartup) create(e)).earlyStartup();
                } else if (point.equals("org.eclipse.ui.views") && e.getTagName().equals("view")) {
                    viewElements.add(e);
                } else if (e.getTagName().equals("proposalComputer")
                        && children(e, "contentType").stream().anyMatch(c -> c.getAttribute("id").equals(HTML))) {
                    computers.add((ICompletionProposalComputer) create(e));
                }
            }
        }

        shell = new Shell(display);
        shell.setText("MOCA — 워크벤치 대역");
        shell.setLayout(new FillLayout());
        SashForm sash = new SashForm(shell, SWT.HORIZONTAL);
        editors = new CTabFolder(sash, SWT.BORDER);
        editors.addSelectionListener(new SelectionAdapter() {
            @Override public void widgetSelected(SelectionEvent e) {
                activate((CTabItem) e.item);
            }
        });
        editors.addCTabFolder2Listener(new CTabFolder2Adapter() {
            @Override public void close(CTabFolderEvent e) {
                e.doit = false;
                Workbench.this.close((CTabItem) e.item);
            }
        });
        for (Path f : files) open(f.getFileName().toString(), Files.readString(f));

        SashForm right = new SashForm(sash, SWT.VERTICAL);
        IWorkbenchPage page = proxy(IWorkbenchPage.class, (name, a) -> {
            switch (name) {
                // Only IPartListener2 instances are kept; the page's
                // addPartListener(IPartListener) overload has no effect here, unlike Eclipse.
                case "addPartListener": if (a[0] instanceof IPartListener2) partListeners.add((IPartListener2) a[0]); return null;
                case "removePartListener": partListeners.remove(a[0]); return null;
                case "getActiveEditor": return editors.getSelection() == null ? null : editors.getSelection().getData();
                default: return null;
            }
        });
        // Only getPage is answered; getShell, getId and the other view-site methods give null,
        // where a real site returns them.
        IViewSite site = proxy(IViewSite.class, (name, a) -> name.equals("getPage") ? page : null);
        for (Element e : viewElements) {
            ViewPart view = (ViewPart) create(e);
            view.init(site);
            Group box = new Group(right, SWT.NONE);
            box.setText(e.getAttribute("name"));
            box.setLayout(new FillLayout());
            view.createPartControl(box);
            views.put(e.getAttribute("id"), view);
        }
        sash.setWeights(3, 2);
        shell.setSize(1200, 800);
    }

    /** 에디터 탭 하나를 열고 활성화한다. */
    public ITextEditor open(String name, String text) {
        SourceViewer viewer = new SourceViewer(editors, null, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        IDocument doc = new Document(text);
        viewer.configure(new SourceViewerConfiguration() {
            @Override public IContentAssistant getContentAssistant(ISourceViewer sv) {
                ContentAssistant assistant = new ContentAssistant();
                assistant.setContentAssistProcessor(processor, IDocument.DEFAULT_CONTENT_TYPE);
                assistant.setInformationControlCreator(parent -> new DefaultInformationControl(parent, true));
                return assistant;
            }
        });
        viewer.setDocument(doc);
        viewer.appendVerifyKeyListener(e -> {
            if ((e.stateMask & SWT.MOD1) != 0 && e.keyCode == ' ') {
                e.doit = false;
                viewer.doOperation(ISourceViewer.CONTENTASSIST_PROPOSALS);
            }
        });
        IEditorInput input = proxy(IEditorInput.class, (n, a) -> n.equals("getName") ? name : null);
        // getDocument ignores its argument and always returns this tab's document, even for null,
        // whereas Eclipse providers return the document connected for the given input.
        IDocumentProvider provider = proxy(IDocumentProvider.class, (n, a) -> n.equals("getDocument") ? doc : null);
        ITextEditor editor = proxy(ITextEditor.class, (n, a) -> {
            switch (n) {
                case "getDocumentProvider": return provider;
                case "getEditorInput": return input;
                case "getSelectionProvider": return viewer;
                case "selectAndReveal":
                    viewer.setSelectedRange((Integer) a[0], (Integer) a[1]);
                    viewer.revealRange((Integer) a[0], (Integer) a[1]);
                    return null;
                default: return null;
            }
        });
        CTabItem item = new CTabItem(editors, SWT.CLOSE);
        item.setText(name);
        item.setControl(viewer.getControl());
        item.setData(editor);
        select(item);
        return editor;
    }

    /** 탭을 고르고, 이클립스처럼 그 에디터가 활성화됐다고 알린다. */
    public void select(CTabItem item) {
        editors.setSelection(item);
        activate(item);
    }

    /** 탭을 닫는다: partClosed 를 알리고, 남은 탭이 있으면 그것을 활성화한다. */
    public void close(CTabItem item) {
        IWorkbenchPartReference ref = reference(item);
        for (IPartListener2 l : new ArrayList<>(partListeners)) l.partClosed(ref);
        item.getControl().dispose();
        item.dispose();
        if (editors.getItemCount() > 0) select(editors.getItem(Math.max(0, editors.getSelectionIndex())));
    }

    public CTabItem[] tabs() {
        return editors.getItems();
    }

    /** WTP 처럼: 계산기마다 sessionStarted → computeCompletionProposals → sessionEnded. */
    public List<ICompletionProposal> proposals(ITextViewer viewer, int offset) {
        List<ICompletionProposal> out = new ArrayList<>();
        for (ICompletionProposalComputer c : computers) {
            c.sessionStarted();
            for (Object p : c.computeCompletionProposals(
                    new CompletionProposalInvocationContext(viewer, offset), new NullProgressMonitor())) {
                out.add((ICompletionProposal) p);
            }
            c.sessionEnded();
        }
        return out;
    }

    private final IContentAssistProcessor processor = new IContentAssistProcessor() {
        @Override public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
            return proposals(viewer, offset).toArray(new ICompletionProposal[0]);
        }
        @Override public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) { return null; }
        @Override public char[] getCompletionProposalAutoActivationCharacters() { return null; }
        @Override public char[] getContextInformationAutoActivationCharacters() { return null; }
        @Override public String getErrorMessage() { return null; }
        @Override public IContextInformationValidator getContextInformationValidator() { return null; }
    };

    private void activate(CTabItem item) {
        IWorkbenchPartReference ref = reference(item);
        for (IPartListener2 l : new ArrayList<>(partListeners)) l.partActivated(ref);
    }

    private static IWorkbenchPartReference reference(CTabItem item) {
        Object editor = item.getData();
        return proxy(IWorkbenchPartReference.class, (n, a) -> n.equals("getPart") ? editor : null);
    }

    private static Object create(Element e) throws Exception {
        // The class attribute is used as-is with a no-argument constructor; Eclipse additionally
        // passes configuration data to extensions that implement IExecutableExtension.
        return Class.forName(e.getAttribute("class")).getDeclaredConstructor().newInstance();
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> out = new ArrayList<>();
        NodeList nl = parent.getElementsByTagName(tag);
        for (int i = 0; i < nl.getLength(); i++) if (nl.item(i).getParentNode() == parent) out.add((Element) nl.item(i));
        return out;
    }

    /** 인터페이스를 Proxy 로 답한다 — 이름별 답 외에는 null. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            switch (m.getName()) {
                case "equals": return p == a[0];
                case "hashCode": return System.identityHashCode(p);
                case "toString": return type.getSimpleName();
                default: return answer.apply(m.getName(), a);
            }
        });
    }

    public static void main(String[] args) throws Exception {
        Display display = new Display();
        Path[] files = new Path[args.length];
        for (int i = 0; i < args.length; i++) files[i] = Paths.get(args[i]);
        Workbench wb = new Workbench(display, files);
        wb.shell.open();
        while (!wb.shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
        display.dispose();
    }
}
