package com.dralenor.client.ui;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Classe de base des onglets en arbre : gère le glisser-pour-défiler et fixe
 * l'ordre de rendu (le canvas d'arbre en dessous, l'en-tête au-dessus). Chaque
 * arbre fournit sa géométrie et son rendu ; le déplacement est mutualisé ici.
 *
 * Le panoramique distingue un <em>clic</em> d'un <em>glisser</em> : un relâchement
 * sans glisser est un clic, un glisser fait défiler la vue.
 */
abstract class TreeTab extends Tab {

    protected static final int W = 376;
    protected static final int H = 190;
    /**
     * Movement is measured as |dx| + |dy|, so a press must travel more than 3 px before it counts
     * as a drag.
     */
    private static final int DRAG_THRESHOLD = 3;

    /** Décalage de la vue, en pixels. */
    protected double scrollX;
    protected double scrollY;

    private boolean pressed;
    private boolean dragging;
    private double pressX, pressY;
    private double lastX, lastY;
    private boolean placed;

    TreeTab(ProgressScreen screen) {
        super(screen);
    }

    // ── géométrie fournie par chaque arbre ──
    abstract int cell();

    /** Bornes de l'arbre, en lignes et colonnes. */
    abstract int topRow();

    abstract int minCol();

    abstract int maxCol();

    /** Marge ajoutée autour des bornes pour le défilement. */
    int margin() {
        return 40;
    }

    /** Place la vue initiale (appelé au premier rendu). */
    abstract void home();

    /** Clic sur le canvas. */
    abstract boolean canvasClicked(double mx, double my);

    /** Clic sur l'en-tête. */
    abstract boolean overlayClicked(double mx, double my);

    // ── géométrie de la vue ──
    protected int screenX(int col) {
        // Column 0 sits at the horizontal centre of the canvas; a larger scrollX shifts content
        // left.
        return (int) Math.round(cx() + W / 2.0 + col * cell() - scrollX);
    }

    protected int screenY(int row) {
        // Rows grow upward: with scrollY at 0, row 0 sits margin() px above the bottom of the
        // canvas.
        return (int) Math.round(cy() + H - margin() - (double) row * cell() + scrollY);
    }

    /** Centre l'origine ({@code col},{@code row}) au milieu du canvas. */
    protected void center(int col, int row) {
        scrollX = col * cell();
        // With H = 190 and margin 40, the row lands 95 - 40 = 55 px above the baseline, which is
        // the middle.
        scrollY = row * cell() - (H / 2.0 - margin());
        clamp();
    }

    protected void clamp() {
        // scrollY ranges over [0, topRow * cell + 2 * margin - H]; for example topRow 5 and cell
        // 30 give 150 + 80 - 190 = 40.
        double maxSy = Math.max(0, (double) topRow() * cell() + margin() * 2 - H);
        scrollY = Math.max(0, Math.min(maxSy, scrollY));
        double minSx = (double) minCol() * cell() - margin() + W / 2.0;
        double maxSx = (double) maxCol() * cell() + margin() - W / 2.0;
        // When the tree is narrower than the canvas the bounds cross, and the view is centred
        // between them instead.
        if (minSx > maxSx) {
            scrollX = (minSx + maxSx) / 2.0;
        } else {
            scrollX = Math.max(minSx, Math.min(maxSx, scrollX));
        }
    }

    /** Vrai si le canvas contient ce point. */
    protected boolean inCanvas(double mx, double my) {
        return UI.inside(mx, my, cx(), cy(), W, H);
    }

    // ── rendu fourni par chaque arbre ──
    /** Dessine l'arbre. */
    abstract void renderCanvas(GuiGraphics g, int mx, int my);

    /** Dessine l'en-tête, au-dessus du canvas. */
    abstract void renderOverlay(GuiGraphics g, int mx, int my);

    @Override
    void render(GuiGraphics g, int mx, int my, float partialTick) {
        // home() runs only once; later renders keep the view the user has dragged to.
        if (!placed) {
            placed = true;
            home();
        }
        // Clamping every frame lets changes to the tree bounds take effect without any input.
        clamp();

        UI.panel(g, cx(), cy(), W, H, UI.WELL, UI.BORDER);
        g.m_280588_(cx() + 1, cy() + 1, cx() + W - 1, cy() + H - 1);
        // While dragging, the pointer is passed far off-canvas so no node shows a hover state.
        renderCanvas(g, dragging ? -1000 : mx, dragging ? -1000 : my);
        g.m_280618_();

        // En-tête au-dessus du canvas (z élevé, hors du clip).
        g.m_280168_().m_85836_();
        // The header is raised by 400 in z so it draws above anything the canvas drew.
        g.m_280168_().m_252880_(0, 0, 400);
        renderOverlay(g, mx, my);
        g.m_280168_().m_85849_();
    }

    /**
     * Relie deux cases de l'arbre par un tracé en L d'épaisseur {@code width} :
     * un tronçon horizontal sur la ligne de départ, puis un tronçon vertical dans
     * la colonne d'arrivée.
     */
    protected void link(GuiGraphics g, int fromCol, int fromRow, int toCol, int toRow, int color, int width) {
        int x1 = screenX(fromCol);
        int y1 = screenY(fromRow);
        int x2 = screenX(toCol);
        int y2 = screenY(toRow);
        // For odd widths the extra pixel goes after the line: width 3 covers -1 to +2 around the
        // centre.
        int half = width / 2;
        if (x1 != x2) {
            g.m_280509_(Math.min(x1, x2) - half, y1 - half, Math.max(x1, x2) + width - half, y1 + width - half, color);
        }
        if (y1 != y2) {
            g.m_280509_(x2 - half, Math.min(y1, y2) - half, x2 + width - half, Math.max(y1, y2) + width - half, color);
        }
    }

    @Override
    boolean mouseClicked(double mx, double my, int button) {
        if (button != 0) {
            return false;
        }
        // The header is tested first, so its buttons win over the canvas beneath them.
        if (overlayClicked(mx, my)) {
            return true;
        }
        if (!inCanvas(mx, my)) {
            return false;
        }
        pressed = true;
        dragging = false;
        pressX = lastX = mx;
        pressY = lastY = my;
        return true;
    }

    @Override
    boolean mouseDragged(double mx, double my) {
        if (!pressed) {
            return false;
        }
        if (!dragging && Math.abs(mx - pressX) + Math.abs(my - pressY) > DRAG_THRESHOLD) {
            dragging = true;
        }
        if (dragging) {
            scrollX -= mx - lastX;
            // scrollY is added, not subtracted, because screenY counts rows upward.
            scrollY += my - lastY;
            clamp();
        }
        lastX = mx;
        lastY = my;
        return true;
    }

    @Override
    void mouseReleased() {
        if (pressed && !dragging) {
            // The click is reported at the press position, not the release position.
            canvasClicked(pressX, pressY);
        }
        pressed = false;
        dragging = false;
    }

    // Défilement à la molette : vertical uniquement.
    @Override
    boolean mouseScrolled(double mx, double my, double delta) {
        if (!inCanvas(mx, my)) {
            return false;
        }
        // One wheel notch moves 1.5 cells vertically.
        scrollY += delta * cell() * 1.5;
        clamp();
        return true;
    }
}
