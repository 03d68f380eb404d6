// Stand-in: opencard.opt.service.CardServiceInterface (OpenCard Framework), a marker interface.
package opencard.opt.service;

public interface CardServiceInterface {
}
