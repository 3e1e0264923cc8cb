// Stand-in for the morphing button library's progress interface (not that library).
package com.dd.morphingbutton;

public interface IProgress {
    void setProgress(int progress);
}
