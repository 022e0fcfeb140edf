/* Part of the local server stand-in (see GameServer): the routes of one group of the game's servers. */
package localserver;

class AccountRoutes {

	static void register(GameServer server) {
	}
}
