/*
 * Supplies data-client reservations: claim one for a source, later getAndRemove it.
 */
package com.torneno.record.data.recordloaders.ads.reservation;

import com.appian.data.client.Reservation;

public interface DataClientReservationSupplier {
  Reservation claim(ReservationSource reservationSource);

  Reservation getAndRemove();
}
