/*
 * Holds the usecases as a read-only list: a given list is wrapped in an unmodifiable view, and
 * null becomes a shared empty list.
 */
package com.lanmezo.universal.agent;

import java.util.Collections;
import java.util.List;

public class Usecases {
  private static final List<Usecase> EMPTY_LIST = Collections.emptyList();
  private List<Usecase> list;

  Usecases(final List<Usecase> list) {
    this.list = list != null ? Collections.unmodifiableList(list) : EMPTY_LIST;
  }

  public List<Usecase> get() {
    return list;
  }
}
