/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller.api;

import java.util.List;
import java.util.function.Supplier;

public class TrackBank extends Bank<Track> {
    private final Bank<Scene> sceneBank;
    private final Supplier<List<Track>> content;
    private boolean follows;
    private Track followed;

    TrackBank(int size, int sends, int scenes, Supplier<List<Track>> content) {
        this(size, sends, new Bank<>(scenes, i -> new Scene(), null,
                () -> ControllerHost.current.scenes, Scene::bind), content);
    }

    private TrackBank(int size, int sends, Bank<Scene> sceneBank, Supplier<List<Track>> content) {
        super(size, i -> new Track(sends, sceneBank.getSizeOfBank(), sceneBank.scrollPosition),
                null, content, Track::bind);
        this.sceneBank = sceneBank;
        this.content = content;
    }

    /** The scene rows: itemCount is the project's scene count. */
    public Bank<Scene> sceneBank() {
        return sceneBank;
    }

    /** Scroll to show the selected track whenever the selection moves out of the window. */
    public void followCursorTrack(CursorTrack cursorTrack) {
        follows = true;
    }

    public void setShouldShowClipLauncherFeedback(boolean shown) {
    }

    @Override
    void count() {
        super.count();
        sceneBank.count();
    }

    @Override
    void refresh() {
        Track selected = ControllerHost.current.selected;
        if (follows && selected != followed) {
            followed = selected;
            int index = content.get().indexOf(selected);
            int first = scrollPosition.get();
            if (index >= 0 && index < first) scrollPosition.update(index);
            else if (index >= first + getSizeOfBank()) scrollPosition.update(index - getSizeOfBank() + 1);
        }
        sceneBank.refresh();
        super.refresh();
    }
}
