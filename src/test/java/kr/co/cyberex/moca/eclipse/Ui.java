package kr.co.cyberex.moca.eclipse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

import stub.Workbench;

/** 테스트 도우미: 대역 워크벤치를 파일들로 띄우고, 조건이 설 때까지 이벤트 루프를 돌린다. */
final class Ui {

    static final Display display = Display.getDefault();

    private Ui() {}

    /** name, text 쌍으로 파일을 만들어 대역을 연다 — README 의 시작 명령과 같은 길. */
    static Workbench start(String... nameText) throws Exception {
        Path dir = Files.createTempDirectory("moca");
        Path[] files = new Path[nameText.length / 2];
        for (int i = 0; i < files.length; i++) {
            files[i] = Files.writeString(dir.resolve(nameText[2 * i]), nameText[2 * i + 1]);
        }
        Workbench wb = new Workbench(display, files);
        wb.shell.open();
        return wb;
    }

    /** cond 가 참이 될 때까지(최대 10초) 이벤트를 처리한다. */
    static boolean until(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            while (display.readAndDispatch()) {
            }
            if (cond.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    static <T extends Control> T find(Composite root, Class<T> type) {
        for (Control c : root.getChildren()) {
            if (type.isInstance(c)) return type.cast(c);
            if (c instanceof Composite) {
                T t = find((Composite) c, type);
                if (t != null) return t;
            }
        }
        return null;
    }
}
