import org.junit.After;

/** What each test class shares: the game that a test starts, stopped after it, and the hero's fields. */
public abstract class GameTestBase {
    GameDriver game;

    @After
    public void stop() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    int hero(String field) throws Exception {
        return game.heroInt(field);
    }
}
