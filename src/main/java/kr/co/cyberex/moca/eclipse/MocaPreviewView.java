/*
 * Draws the layout tree of the active text editor's document in an embedded browser page and keeps
 * the page and the editor in step. createPartControl builds the browser and registers two script
 * bridges: mocaReveal selects a range in the editor, and mocaRatio replaces a range of the
 * document. It then loads preview.html and starts following editor activation. attach and detach
 * move the document and post-selection listeners to whichever text editor is active. Edits and
 * caret moves are debounced through schedule into push or mocaCaret calls. Nothing is sent until
 * the page has finished loading, which is what pageReady records.
 */
package kr.co.cyberex.moca.eclipse;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * MOCA 레이아웃 트리를 브라우저(preview.html)에 그리는 디자인뷰.
 *
 * - 끌어서 비율을 바꾸면 mocaRatio 브리지로 문서를 직접 고친다.
 * - 활성 텍스트 에디터를 추적해 문서 변경과 커서 위치를 동기화한다.
 */
public class MocaPreviewView extends ViewPart {

    /**
     * Null when the Edge browser could not be created. Each method that touches it after creation
     * checks for null or disposal first.
     */
    private Browser browser;

    /**
     * Set only by the progress listener once preview.html has loaded. Until then, push and caret
     * updates are skipped rather than queued.
     */
    private boolean pageReady;
    /**
     * Name of the file sent by the last push. If the next push is for a different file, for
     * example b.html after a.html, it becomes sticky even when it is not forced.
     */
    private String lastFile = "";
    /** 추적 중인 에디터 / 그 문서. */
    private ITextEditor tracked;
    private IDocument trackedDoc;
    /**
     * Kept so that detach removes caretListener from the same provider it was added to.
     */
    private ISelectionProvider trackedSel;

    @Override
    public void createPartControl(Composite parent) {
        try {
            // When the Edge engine cannot be created, the constructor throws SWTError. The view
            // then shows a label with the message and leaves browser null.
            browser = new Browser(parent, SWT.EDGE);
        } catch (SWTError e) {
            new Label(parent, SWT.WRAP).setText(
                "MOCA 디자인뷰는 Edge WebView2 런타임이 필요합니다.\n"
                    + "(Windows 10/11 은 대부분 기본 설치돼 있습니다 — 없다면 Microsoft 의\n"
                    + " \"WebView2 Runtime\" 을 설치한 뒤 이클립스를 다시 시작하세요)\n\n" + e.getMessage());
            return;
        }

        // 브라우저 → 에디터: 트리에서 노드를 고르면 해당 선언 구간을 select·reveal 한다.
        new BrowserFunction(browser, "mocaReveal") {
            @Override public Object function(Object[] args) {
                if (tracked != null && args.length >= 2) {
                    // Script numbers arrive as Double, so they are truncated to int through
                    // Number. args[1] is treated as an exclusive end, so the selection length is
                    // end - start.
                    int start = (int) ((Number) args[0]).doubleValue();
                    int end = (int) ((Number) args[1]).doubleValue();
                    tracked.selectAndReveal(start, end - start);
                }
                return null;
            }
        };

        // 브라우저 → 문서: 핸들 드래그로 바뀐 비율을 문서에 반영한다.
        new BrowserFunction(browser, "mocaRatio") {
            @Override public Object function(Object[] args) {
                // Expects start offset, end offset and replacement text. args[2] is stringified
                // with String.valueOf, so a non-string value is still inserted.
                if (trackedDoc == null || args.length < 3) return null;
                try {
                    int start = (int) ((Number) args[0]).doubleValue();
                    int end = (int) ((Number) args[1]).doubleValue();
                    // 문서 수정 → 도큐먼트 리스너가 발화 → push 가 다시 mocaSetTree 를 보낸다.
                    trackedDoc.replace(start, end - start, String.valueOf(args[2]));
                } catch (Exception stale) {
                    push(false);  // 오프셋이 문서와 안 맞으면 문서대로 다시 그린다
                }
                return null;
            }
        };

        browser.addProgressListener(new ProgressAdapter() {
            @Override public void completed(ProgressEvent event) {
                pageReady = true;     // 페이지 로드가 끝난 뒤에만 mocaSetTree 를 보낸다
                push(true);
            }
        });
        // The listeners and bridges are registered before setText, so the completion of this first
        // load sets pageReady.
        browser.setText(loadPage());

        getSite().getPage().addPartListener(partListener);
        // Picks up an editor that is already active when the view opens, because partActivated
        // only reports later activations.
        attach(getSite().getPage().getActiveEditor());
    }

    /** resources/preview.html 을 읽는다. 실패하면 오류 내용을 담은 페이지를 돌려준다. */
    private static String loadPage() {
        try (InputStream in =
                 MocaPreviewView.class.getClassLoader().getResourceAsStream("resources/preview.html")) {
            // getResourceAsStream returns null for a missing resource. The resulting
            // NullPointerException is caught below and turned into the error page.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "<html><body>preview.html 리소스를 읽지 못했습니다: " + e + "</body></html>";
        }
    }

    @Override
    public void setFocus() {
        if (browser != null) {
            browser.setFocus();
        }
    }

    @Override
    public void dispose() {
        // The part and editor listeners are removed before the superclass disposes the view, so no
        // callback reaches a dead browser.
        getSite().getPage().removePartListener(partListener);
        detach();
        super.dispose();
    }

    // ───────────────────────────── 에디터 추적 ─────────────────────────────

    private final IPartListener2 partListener = new IPartListener2() {
        @Override public void partActivated(IWorkbenchPartReference ref) {
            // Only editor parts change tracking. Activating any other view, including this one,
            // keeps the current editor.
            if (ref.getPart(false) instanceof IEditorPart) {
                attach((IEditorPart) ref.getPart(false));
            }
        }

        @Override public void partClosed(IWorkbenchPartReference ref) {
            // Closing the tracked editor clears tracking, and the forced push sends an empty tree.
            if (ref.getPart(false) == tracked) {
                detach();
                push(true);
            }
        }
    };

    /** 문서가 바뀌면 잠시 모았다가 트리를 다시 보낸다. */
    private final IDocumentListener docListener = new IDocumentListener() {
        @Override public void documentAboutToBeChanged(DocumentEvent e) {}

        @Override public void documentChanged(DocumentEvent e) {
            // Uses slot 0. A burst of edits within 300 ms ends in a single push(false), which
            // reads the latest document text.
            schedule(0, 300, () -> push(false));
        }
    };

    /** 커서 위치를 트리에 알린다. post-selection 이라 타이핑마다엔 안 온다. */
    private final ISelectionChangedListener caretListener = event -> {
        // Checked here to avoid scheduling at all. The runnable checks again, because the view can
        // be disposed during the 150 ms wait.
        if (!(event.getSelection() instanceof ITextSelection) || browser == null || !pageReady) return;
        int offset = ((ITextSelection) event.getSelection()).getOffset();
        schedule(1, 150, () -> {
            if (browser != null && !browser.isDisposed() && pageReady) {
                browser.execute("mocaCaret(" + offset + ")");
            }
        });
    };

    private void attach(IEditorPart part) {
        // Non-text editors map to null, which drops tracking. Returning when the editor is
        // unchanged avoids adding the listeners twice.
        ITextEditor editor = part instanceof ITextEditor ? (ITextEditor) part : null;
        if (editor == tracked) return;

        detach();
        tracked = editor;

        org.eclipse.ui.texteditor.IDocumentProvider provider = tracked == null
            ? null : tracked.getDocumentProvider();
        if (provider != null) {
            // The document may be null. The caret listener is still attached in that case.
            trackedDoc = provider.getDocument(tracked.getEditorInput());
            if (trackedDoc != null) {
                trackedDoc.addDocumentListener(docListener);
            }
            trackedSel = tracked.getSelectionProvider();
            if (trackedSel instanceof IPostSelectionProvider) {
                ((IPostSelectionProvider) trackedSel).addPostSelectionChangedListener(caretListener);
            }
        }
        // Forced, so the new editor's tree is sent as sticky, including when tracking has just
        // dropped to no editor.
        push(true);
    }

    private void detach() {
        if (trackedDoc != null) {
            trackedDoc.removeDocumentListener(docListener);
        }
        if (trackedSel instanceof IPostSelectionProvider) {
            ((IPostSelectionProvider) trackedSel).removePostSelectionChangedListener(caretListener);
        }
        trackedDoc = null;
        trackedSel = null;
        tracked = null;
    }

    // ───────────────────────────────── 푸시 ─────────────────────────────────

    /** 대기 슬롯: 0 = 문서 푸시, 1 = 커서. */
    private final Runnable[] pending = new Runnable[2];

    /** 같은 슬롯의 연속 호출을 모아 마지막 것만 ms 뒤에 실행한다. */
    private void schedule(int slot, int ms, Runnable run) {
        if (browser == null || browser.isDisposed()) return;
        // timerExec cannot be withdrawn this way, so older timers still fire but do nothing. The
        // document and caret callers each have their own slot, so a caret schedule never drops a
        // pending tree push.
        Runnable r = new Runnable() { public void run() { if (pending[slot] == this) run.run(); } };
        pending[slot] = r;
        browser.getDisplay().timerExec(ms, r);
    }

    private void push(boolean force) {
        // A push before the page is ready is simply dropped. The completed handler pushes once the
        // load ends.
        if (browser == null || browser.isDisposed() || !pageReady) return;

        // With no document, an empty roots list clears the page's tree.
        String tree = trackedDoc == null
            ? "{\"roots\":[]}"
            : MocaLayoutTree.rootsJson(trackedDoc.get());

        String file = tracked == null ? "" : tracked.getEditorInput().getName();
        boolean sticky = force || !file.equals(lastFile);
        lastFile = file;

        // The tree is spliced in as a raw JSON literal, while the file name goes through js().
        browser.execute("mocaSetTree(" + tree + "," + js(file) + "," + sticky + ")");
    }

    private static String js(String s) {
        // Backslashes are escaped before quotes so the added backslashes are not doubled. For
        // example, a"b becomes "a\"b".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
