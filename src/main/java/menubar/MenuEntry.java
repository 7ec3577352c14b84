package menubar;

/**
 * One action of the bottom MenuBar, known by its id.
 */
public class MenuEntry {
	private final int id;

	public MenuEntry(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
