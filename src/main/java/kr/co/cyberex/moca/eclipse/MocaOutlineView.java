/*
 * Shows a tree of `MocaStructure` nodes for the text editor last activated on the workbench page.
 * The part listener moves tracking to each newly activated editor part, and the document listener
 * schedules a refresh that runs 400 ms after the last edit. `refresh` re-parses the whole document
 * text and replaces the viewer input. Selecting a node selects its opening tag in the tracked
 * editor, while `muteSelection` suppresses that during input replacement.
 */
package kr.co.cyberex.moca.eclipse;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * MOCA 구조 아웃라인 뷰.
 *
 * <p>활성 에디터 문서를 파싱({@link MocaStructure})해 구조를 트리로
 * 보여준다. 편집이 멈춘 뒤(디바운스) 다시 파싱해, 파일을 열고 편집할 때마다 따라간다.
 * 노드 선택 시 해당 열린 태그를 에디터에서 선택하고 보여준다.
 */
public class MocaOutlineView extends ViewPart {

    private TreeViewer viewer;
    private ITextEditor tracked; /* 현재 추적 중인 에디터 */
    /**
     * Set together with `tracked` in `attach` and cleared together in `detach`; it can be null
     * while an editor is tracked if the provider returns no document.
     */
    private IDocument trackedDoc;

    @Override
    public void createPartControl(Composite parent) {
        viewer = new TreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
        viewer.setContentProvider(new Content());
        viewer.setLabelProvider(new DelegatingStyledCellLabelProvider(new Label()));
        viewer.addSelectionChangedListener(e -> {
            // Replacing the input can change the selection and fire this listener, and without the
            // mute that would move the editor's selection during a refresh.
            if (muteSelection) return;
            Object sel = ((IStructuredSelection) e.getSelection()).getFirstElement();
            if (sel instanceof MocaStructure.Node && tracked != null) {
                MocaStructure.Node n = (MocaStructure.Node) sel;
                // Selects the opening tag only, from `openStart` with length `openEnd -
                // openStart`.
                tracked.selectAndReveal(n.openStart, n.openEnd - n.openStart);
            }
        });

        getSite().getPage().addPartListener(partListener);
        // With no active editor, `attach(null)` returns at the `te == tracked` check without
        // refreshing, so the viewer starts with no input.
        attach(getSite().getPage().getActiveEditor()); /* 뷰를 연 시점의 에디터로 시작 */
    }

    @Override
    public void setFocus() {
        viewer.getControl().setFocus();
    }

    @Override
    public void dispose() {
        // The part listener is removed before detaching, so no later activation can re-attach a
        // document listener to a disposed view.
        getSite().getPage().removePartListener(partListener);
        detach();
        super.dispose();
    }

    /* ---------------- 에디터 추적 ---------------- */

    private final IPartListener2 partListener = new IPartListener2() {
        public void partActivated(IWorkbenchPartReference ref) {
            // Only editor activations matter; activating a view leaves tracking unchanged, while a
            // non-text editor clears it and empties the tree.
            if (ref.getPart(false) instanceof IEditorPart) attach((IEditorPart) ref.getPart(false));
        }
        public void partClosed(IWorkbenchPartReference ref) {
            // Closing an editor other than the tracked one is ignored; for the tracked one,
            // `refresh` runs with no document and shows an empty tree.
            if (ref.getPart(false) == tracked) {
                detach();
                refresh();
            }
        }
    };

    /** IEditorPart → 텍스트 에디터면 문서를 추적하고 즉시 파싱. 아니면 분리. */
    private void attach(IEditorPart part) {
        ITextEditor te = (part instanceof ITextEditor) ? (ITextEditor) part : null;
        // Re-activating the same editor does not re-parse.
        if (te == tracked) return;
        detach();
        tracked = te;
        if (tracked != null && tracked.getDocumentProvider() != null) {
            trackedDoc = tracked.getDocumentProvider().getDocument(tracked.getEditorInput());
            if (trackedDoc != null) trackedDoc.addDocumentListener(docListener);
        }
        refresh();
    }

    private void detach() {
        if (trackedDoc != null) trackedDoc.removeDocumentListener(docListener);
        trackedDoc = null;
        tracked = null;
    }

    private final IDocumentListener docListener = new IDocumentListener() {
        public void documentChanged(DocumentEvent e) {
            scheduleRefresh(); /* 디바운스 */
        }
        public void documentAboutToBeChanged(DocumentEvent e) {}
    };

    /* 타이핑 중 매 키마다 안 다시 파싱하도록 디바운스. */
    private Runnable pending;

    /**
     * Each edit makes a new `Runnable` and overwrites `pending`; older timers still fire but see
     * another runnable and do nothing. For example, edits at 0 and 300 ms produce one parse near
     * 700 ms.
     */
    private void scheduleRefresh() {
        if (viewer == null || viewer.getControl().isDisposed()) return;
        final Runnable r = new Runnable() {
            public void run() {
                // `refresh` re-checks disposal, which covers a timer that fires after the view has
                // closed.
                if (pending == this) refresh();
            }
        };
        pending = r;
        viewer.getControl().getDisplay().timerExec(400, r); /* 400ms 후 파싱 */
    }

    /** refresh 중에는 선택 알림을 무시한다. */
    private boolean muteSelection;

    /** 현재 추적 문서를 파싱해 트리에 반영. */
    private void refresh() {
        if (viewer == null || viewer.getControl().isDisposed()) return;
        // With no document the input is an empty list, which clears the tree.
        List<MocaStructure.Node> roots = trackedDoc == null
            ? Collections.<MocaStructure.Node>emptyList()
            : MocaStructure.parse(trackedDoc.get());
        muteSelection = true;
        try {
            viewer.setInput(roots);
            // The whole tree is expanded on every refresh, so nodes the user collapsed open again
            // after each edit.
            viewer.expandAll();
        } finally {
            muteSelection = false;
        }
    }

    /* ---------------- 콘텐츠/라벨 프로바이더 ---------------- */

    private static final class Content implements ITreeContentProvider {
        /**
         * The input is always the node list passed in by `refresh`.
         */
        public Object[] getElements(Object input) { return ((List<?>) input).toArray(); }
        public Object[] getChildren(Object e) { return ((MocaStructure.Node) e).children.toArray(); }
        public Object getParent(Object e) { return null; }
        public boolean hasChildren(Object e) { return !((MocaStructure.Node) e).children.isEmpty(); }
    }

    private static final class Label extends LabelProvider
            implements org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider {
        public StyledString getStyledText(Object e) {
            MocaStructure.Node n = (MocaStructure.Node) e;
            StyledString s = new StyledString(n.label());
            if (n.detail != null && !n.detail.isEmpty())
                s.append("  " + n.detail, StyledString.DECORATIONS_STYLER);
            return s;
        }
        public Image getImage(Object e) { return null; }
    }
}
